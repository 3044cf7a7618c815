/*
 * Collects the validation outcome for one document: its name, hash, mandator, per-signature
 * reports, coverage status and mandator requirement status. isValid first applies two file-level
 * gates, then folds each signature report's status together with StatusUtil.initStatusSig and
 * StatusUtil.updateStatus. The isValidSig, isValidCert, isValidTimestamp, isValidRevoc and
 * isValidMandant methods run the same fold for one aspect each, without the gates.
 * getSignatureReports never returns null, even after setSignatureReports(null), so every aggregate
 * method can iterate it directly.
 */
package ch.admin.suis.client.core.service.to;

import ch.admin.suis.client.core.common.PdfUtil;
import ch.admin.suis.client.core.common.StatusUtil;

import java.util.ArrayList;
import java.util.List;

public class FileReport {

    private List<SignatureReport> signatureReports;

    private String documentName;
    private byte[] documentHash;

    private String mandator;
    /**
     * Being modified after the last signature does not on its own invalidate the file; isValid
     * also needs the coverage status MODIFIED_INVALID.
     */
    private boolean docModifiedAfterLastSignature;
    private SignatureCoverageStatus signatureCoverageStatus;
    /**
     * Null means no mandator check was recorded, which isValid treats as requirements met.
     */
    private OverallMandatorStatus mandatorRequirements;

    public List<SignatureReport> getSignatureReports() {
        // The returned list is the stored one, so callers adding reports to it change this report.
        if (signatureReports == null) {
            signatureReports = new ArrayList<SignatureReport>();
        }
        return signatureReports;
    }

    public void setSignatureReports(final List<SignatureReport> signatureReports) {
        this.signatureReports = signatureReports;
    }

    /**
     * This method calculates if the signed document is valid. INVALID if the document was modified in an invalid way
     * after the last signature or the mandator requirements are not met, otherwise combined from the signature reports.
     */
    public ValidStatus isValid() {
        //if mandator requirements not met or document modified invalidly after last signature -> file invalid
        if ((isDocModifiedAfterLastSignature() && isDocModifiedInvalid()) || mandatorRequirementsNotMet()) {
            // Example: modified after the last signature with coverage MODIFIED_ACCEPTABLE and
            // mandator status VALID passes this gate, and the result comes from the signature
            // reports; the same file with MODIFIED_INVALID returns INVALID here even if every
            // signature is valid.
            return ValidStatus.INVALID;
        }

        final List<SignatureReport> reports = getSignatureReports();
        // The starting status depends on the list itself; with an empty list no update runs, so
        // the result is whatever initStatusSig returns for it.
        ValidStatus state = StatusUtil.initStatusSig(reports);
        for (SignatureReport sigRep : reports) {
            state = StatusUtil.updateStatus(state, sigRep.isValid());
        }
        return state;
    }

    private boolean isDocModifiedInvalid() {
        // False when coverage is unset or holds any other value, UNSIGNED included.
        return signatureCoverageStatus != null && signatureCoverageStatus == SignatureCoverageStatus.MODIFIED_INVALID;
    }

    public boolean mandatorRequirementsNotMet() {
        // Only INVALID counts as not met; a null status object, a null status or any other value
        // counts as met.
        return mandatorRequirements != null && mandatorRequirements.isValid() == ValidStatus.INVALID;
    }

    /**
     * This method calculates if the signatures are valid.
     */
    public ValidStatus isValidSig() {
        final List<SignatureReport> reports = getSignatureReports();
        // Same fold as isValid but without the file-level gates, so a document modified invalidly
        // can still report its signatures as valid here.
        ValidStatus state = StatusUtil.initStatusSig(reports);
        for (SignatureReport sigRep : reports) {
            state = StatusUtil.updateStatus(state, sigRep.isValidSig());
        }
        return state;
    }

    /**
     * This method calculates if the certificates of the signatures are valid.
     */
    public ValidStatus isValidCert() {
        final List<SignatureReport> reports = getSignatureReports();
        ValidStatus state = StatusUtil.initStatusSig(reports);
        for (SignatureReport sigRep : reports) {
            state = StatusUtil.updateStatus(state, sigRep.isValidCert());
        }
        return state;
    }

    /**
     * This method calculates if the timestamps of the signatures are valid.
     */
    public ValidStatus isValidTimestamp() {
        final List<SignatureReport> reports = getSignatureReports();
        ValidStatus state = StatusUtil.initStatusSig(reports);
        for (SignatureReport sigRep : reports) {
            state = StatusUtil.updateStatus(state, sigRep.isValidTimestamp());
        }
        return state;
    }

    /**
     * This method calculates the revocation status of the signatures.
     */
    public ValidStatus isValidRevoc() {
        final List<SignatureReport> reports = getSignatureReports();
        ValidStatus state = StatusUtil.initStatusSig(reports);
        for (SignatureReport sigRep : reports) {
            state = StatusUtil.updateStatus(state, sigRep.isValidRevoc());
        }
        return state;
    }

    /**
     * This method calculates the mandant status of the signatures.
     */
    public ValidStatus isValidMandant() {
        final List<SignatureReport> reports = getSignatureReports();
        // Uses each signature's mandant status; the file-level mandatorRequirements is not
        // consulted here.
        ValidStatus state = StatusUtil.initStatusSig(reports);
        for (SignatureReport sigRep : reports) {
            state = StatusUtil.updateStatus(state, sigRep.isValidMandant());
        }
        return state;
    }


    public String getDocumentName() {
        return documentName;
    }

    public void setDocumentName(final String documentName) {
        this.documentName = documentName;
    }

    public void setDocumentHash(final byte[] documentHash) {
        this.documentHash = documentHash;
    }

    public byte[] getDocumentHash() {
        return documentHash;
    }

    public void setMandator(final String mandator) {
        this.mandator = mandator;
    }

    public String getMandator() {
        return mandator;
    }

    @Override
    public String toString() {
        return "FileReport for Document name=" + documentName + ", hash=" + PdfUtil.byteToHex(documentHash)
                + ", mandator=" + mandator;
    }

    public boolean isDocModifiedAfterLastSignature() {
        return docModifiedAfterLastSignature;
    }

    public void setDocModifiedAfterLastSignature(final boolean docModifiedAfterLastSignature) {
        this.docModifiedAfterLastSignature = docModifiedAfterLastSignature;
    }

    public OverallMandatorStatus getMandatorRequirements() {
        return mandatorRequirements;
    }

    public void setMandatorRequirements(final OverallMandatorStatus mandatorRequirements) {
        this.mandatorRequirements = mandatorRequirements;
    }

    public SignatureCoverageStatus getSignatureCoverageStatus() {
        return signatureCoverageStatus;
    }

    public void setSignatureCoverageStatus(final SignatureCoverageStatus signatureCoverageStatus) {
        this.signatureCoverageStatus = signatureCoverageStatus;
    }
}
