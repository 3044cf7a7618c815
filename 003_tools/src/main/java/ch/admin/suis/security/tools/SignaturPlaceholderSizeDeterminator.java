package ch.admin.suis.security.tools;

import com.lowagie.text.pdf.PdfReader;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * Chooses the size of the /Contents placeholder of a new signature from the PDF/A flavour of the
 * document (the pdfaid:part of its XMP metadata).
 */
public class SignaturPlaceholderSizeDeterminator {
    private static final Logger LOGGER = Logger.getLogger(SignaturPlaceholderSizeDeterminator.class);

    /**
     * PDF/A-1 limits a string to 65535 bytes. The placeholder is written as a hex string, two
     * characters a byte, so 32767 bytes is the most a PDF/A-1 signature may hold.
     */
    static final int PDFA1_SIZE = 32767;

    /**
     * Other documents have no such limit; the larger placeholder leaves room for the LTV material
     * (CRLs, OCSP responses and the timestamp) that the signature may embed.
     */
    static final int DEFAULT_SIZE = 100000;

    /**
     * Matches both the attribute form pdfaid:part="1" and the element form <pdfaid:part>1; group 1
     * holds the digits.
     */
    private static final Pattern PDFA_PART = Pattern.compile("pdfaid:part(?:\\s*=\\s*[\"']|>)\\s*(\\d+)");

    private final int size;

    /**
     * @param pdf the document to sign
     * @throws IOException if the document cannot be read
     */
    public SignaturPlaceholderSizeDeterminator(byte[] pdf) throws IOException {
        PdfReader reader = new PdfReader(pdf);
        byte[] xmp = reader.getMetadata();
        // Only the XMP metadata is needed, so the reader is closed before any parsing.
        reader.close();
        String part = null;
        // With no XMP or no match, part stays null and the default size applies.
        if (xmp != null) {
            // Only the first match counts.
            Matcher matcher = PDFA_PART.matcher(new String(xmp, StandardCharsets.UTF_8));
            if (matcher.find()) {
                part = matcher.group(1);
            }
        }
        LOGGER.debug("PDF/A part: " + part);
        // Only part "1" gets the smaller size; parts 2 and 3 get DEFAULT_SIZE.
        size = "1".equals(part) ? PDFA1_SIZE : DEFAULT_SIZE;
    }

    /**
     * @return the number of bytes to reserve for the encoded signature
     */
    public int getSizeOfSignaturePlaceHolder() {
        return size;
    }
}
