package ch.admin.suis.security.tools;

import com.lowagie.text.pdf.PdfName;

/**
 * Hash algorithm and signature dictionary filters of a PDF signature.
 */
public enum SignatureHashType {
    /** SHA-256 in a detached PKCS#7 signature (Adobe.PPKLite, adbe.pkcs7.detached). */
    SHA256("SHA-256", PdfName.ADOBE_PPKLITE, PdfName.ADBE_PKCS7_DETACHED, false);

    /**
     * "SHA-256" with its hyphen is the standard JCA algorithm name.
     */
    private final String hashAlgName;
    /**
     * The filter names the signature handler and the subfilter the encoding of the signature
     * value.
     */
    private final PdfName filter;
    private final PdfName subFilter;
    private final boolean hasRsaData;

    /**
     * Every value is fixed per constant; none can change after the enum is loaded.
     */
    SignatureHashType(String hashAlgName, PdfName filter, PdfName subFilter, boolean hasRsaData) {
        this.hashAlgName = hashAlgName;
        this.filter = filter;
        this.subFilter = subFilter;
        this.hasRsaData = hasRsaData;
    }

    /**
     * @return a name that both MessageDigest and PdfPKCS7 accept
     */
    public String getHashAlgName() {
        return hashAlgName;
    }

    public PdfName getFilter() {
        return filter;
    }

    public PdfName getSubFilter() {
        return subFilter;
    }

    /**
     * @return false: a detached signature carries no RSA data
     */
    public boolean isHasRsaData() {
        return hasRsaData;
    }
}
