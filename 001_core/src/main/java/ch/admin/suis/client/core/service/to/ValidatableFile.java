/*
 * Bean for one document in a request: its hash, its name, its mandant, the signatures found in it,
 * and two verdicts. One verdict says whether the file changed after its last signature, the other
 * which coverage status applies. Fields start as null or false. The hash array and the signature
 * list are held by reference. toString prints the hash as hex, or null when none is set, and
 * leaves out the signature list.
 */
package ch.admin.suis.client.core.service.to;

import ch.admin.suis.client.core.common.PdfUtil;

import java.util.List;

/**
 * One document sent to the validation service with its signatures and the locally found coverage.
 */
public class ValidatableFile {
    private byte[] documentHash;
    private String documentName;
    /**
     * The same list object the caller set, so later changes made through that list are seen here.
     */
    private List<SignatureTO> signatures;
    /**
     * Name of the mandator the signatures are checked against. Callers take it from the mandators
     * the service lists, such as demo.
     */
    private String mandant;
    private boolean docModifiedAfterLastSignature;
    /**
     * The tests show reports carrying COVERED, UNSIGNED, MODIFIED_ACCEPTABLE and MODIFIED_INVALID.
     */
    private SignatureCoverageStatus signatureCoverageStatus;

    public byte[] getDocumentHash() {
        return documentHash;
    }

    public void setDocumentHash(final byte[] documentHash) {
        this.documentHash = documentHash;
    }

    public String getDocumentName() {
        return documentName;
    }

    public void setDocumentName(final String documentName) {
        this.documentName = documentName;
    }

    public List<SignatureTO> getSignatures() {
        return signatures;
    }

    public void setSignatures(final List<SignatureTO> signatures) {
        this.signatures = signatures;
    }

    public String getMandant() {
        return mandant;
    }

    public void setMandant(final String mandant) {
        this.mandant = mandant;
    }

    public boolean isDocModifiedAfterLastSignature() {
        return docModifiedAfterLastSignature;
    }

    public void setDocModifiedAfterLastSignature(final boolean docModifiedAfterLastSignature) {
        this.docModifiedAfterLastSignature = docModifiedAfterLastSignature;
    }

    public SignatureCoverageStatus getSignatureCoverageStatus() {
        return signatureCoverageStatus;
    }

    public void setSignatureCoverageStatus(final SignatureCoverageStatus signatureCoverageStatus) {
        this.signatureCoverageStatus = signatureCoverageStatus;
    }

    @Override
    public String toString() {
        return "ValidatableFile name=" + documentName + ", hash="
                + (documentHash == null ? null : PdfUtil.byteToHex(documentHash)) + ", mandant=" + mandant
                + ", docModifiedAfterLastSignature=" + docModifiedAfterLastSignature + ", coverage="
                + signatureCoverageStatus;
    }
}
