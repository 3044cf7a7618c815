package ch.admin.suis.security.tools.util;

import com.lowagie.text.pdf.PdfDictionary;
import com.lowagie.text.pdf.PdfName;
import com.lowagie.text.pdf.PdfObject;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfStamper;
import com.lowagie.text.pdf.PdfString;

import org.apache.commons.lang.StringUtils;

/**
 * Prepares a stamper before content is added to its document.
 */
public final class PdfCleaner {

    /**
     * Only static methods; no instances.
     */
    private PdfCleaner() {
    }

    /**
     * Removes the usage rights (/Perms /UR and /UR3), which any change made here invalidates.
     */
    public static void cleanPdf(PdfStamper stamper) {
        cleanPdf(stamper, null);
    }

    /**
     * Removes the usage rights and, given a producer text, makes the Producer of the output start
     * with it (the stamper appends its own name to an existing Producer). A document without an
     * information dictionary keeps the stamper's own Producer.
     */
    public static void cleanPdf(PdfStamper stamper, String producerText) {
        PdfReader reader = stamper.getReader();
        reader.removeUsageRights();
        // Null or empty producer text leaves the Info dictionary untouched.
        if (StringUtils.isNotEmpty(producerText)) {
            PdfDictionary info = reader.getTrailer().getAsDict(PdfName.INFO);
            if (info != null) {
                // The text goes into the reader's Info, which the stamper copies and appends its
                // own name to; TEXT_UNICODE keeps characters outside PDFDocEncoding.
                info.put(PdfName.PRODUCER, new PdfString(producerText, PdfObject.TEXT_UNICODE));
            }
        }
    }
}
