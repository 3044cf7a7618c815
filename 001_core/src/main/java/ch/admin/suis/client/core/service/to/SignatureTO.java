/*
 * Plain bean filled for each signature before a request. Every field is null, false or zero until
 * it is set, and byte arrays are stored as passed in without copying. toString prints the digest
 * as hex through PdfUtil.byteToHex, or prints null when no digest is set. It leaves out the CMS
 * content, so log lines stay short.
 */
package ch.admin.suis.client.core.service.to;

import ch.admin.suis.client.core.common.PdfUtil;

import java.util.Date;

/**
 * One signature sent to the validation service: its CMS content, the locally computed digest of
 * the signed byte ranges, its date, name, position in the signing order and whether it covers the
 * whole document.
 */
public class SignatureTO {
    private byte[] signatureContent;
    private Date signatureDate;
    /**
     * In PdfUtilTest a signature's digest is the hash of the offset/length pairs listed under
     * ByteRange in its signature dictionary, fed to the digest in order.
     */
    private byte[] signatureDigest;
    private String signatureName;
    /**
     * False by default, so a signature counts as not covering the whole document until a caller
     * says it does.
     */
    private boolean coversWholeDocument;
    /**
     * Defaults to 0 when never set, so an unset position looks the same as a position explicitly
     * set to 0.
     */
    private int signaturePosition;

    public byte[] getSignatureContent() {
        return signatureContent;
    }

    public void setSignatureContent(final byte[] signatureContent) {
        this.signatureContent = signatureContent;
    }

    public Date getSignatureDate() {
        return signatureDate;
    }

    public void setSignatureDate(final Date signatureDate) {
        this.signatureDate = signatureDate;
    }

    public byte[] getSignatureDigest() {
        return signatureDigest;
    }

    public void setSignatureDigest(final byte[] signatureDigest) {
        this.signatureDigest = signatureDigest;
    }

    public String getSignatureName() {
        return signatureName;
    }

    public void setSignatureName(final String signatureName) {
        this.signatureName = signatureName;
    }

    public boolean isCoversWholeDocument() {
        return coversWholeDocument;
    }

    public void setCoversWholeDocument(final boolean coversWholeDocument) {
        this.coversWholeDocument = coversWholeDocument;
    }

    public int getSignaturePosition() {
        return signaturePosition;
    }

    public void setSignaturePosition(final int signaturePosition) {
        this.signaturePosition = signaturePosition;
    }

    @Override
    public String toString() {
        return "Signature name=" + signatureName + ", date=" + signatureDate + ", position=" + signaturePosition
                + ", coversWholeDocument=" + coversWholeDocument + ", digest="
                + (signatureDigest == null ? null : PdfUtil.byteToHex(signatureDigest));
    }
}
