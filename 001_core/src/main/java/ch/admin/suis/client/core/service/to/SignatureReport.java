/*
 * Holds the validation result for one named signature. It keeps detail objects for the
 * certificate, mandator, revocation and timestamp, plus a list of ShortReport entries. Each entry
 * is tagged with a ValidationType and carries a ValidStatus. isValid folds every entry into one
 * status through StatusUtil.updateStatus, while each aspect query returns the status of the first
 * entry of its type. setReports must be called before any status query, because none of them
 * guards against a null list.
 */
package ch.admin.suis.client.core.service.to;

import ch.admin.suis.client.core.common.StatusUtil;

import java.util.List;

public class SignatureReport {
	private String signatureName;
	private ReportCertificate certificateDetails;
	private ReportMandator mandatorDetails;
	private ReportRevocation revocationDetails;
	private ReportTimestamp timestampDetails;
	/**
	 * The status queries read only this list, and its order matters: the aspect queries stop at
	 * the first entry of a matching type.
	 */
	private List<ShortReport> reports;

	public SignatureReport() {

	}

	/**
	 * 0: valid -1: information 1: warning 2: error
	 */

	public ValidStatus isValid() {
		// Starting at VALID means an empty list reports VALID.
		ValidStatus state = ValidStatus.VALID;
		for (ShortReport rep : reports) {
			// the most severe report decides; INFO only replaces VALID
			state = StatusUtil.updateStatus(state, rep.getValid());
		}
		return state;
	}

	/**
	 * Returns the status of the first INTEGRITY entry and ignores any later ones. If no entry has
	 * this type, the result is INVALID rather than unknown. The four queries below apply the same
	 * rule to their own type.
	 */
	public ValidStatus isValidSig() {
		for (ShortReport rep : reports) {
			if (rep.getType() == ValidationType.INTEGRITY)
				return rep.getValid();
		}
		return ValidStatus.INVALID;
	}

	public ValidStatus isValidCert() {
		for (ShortReport rep : reports) {
			if (rep.getType() == ValidationType.CERTIFICATE)
				return rep.getValid();
		}
		return ValidStatus.INVALID;
	}

	public ValidStatus isValidTimestamp() {
		for (ShortReport rep : reports) {
			if (rep.getType() == ValidationType.TIMESTAMP)
				return rep.getValid();
		}
		return ValidStatus.INVALID;
	}

	public ValidStatus isValidRevoc() {
		for (ShortReport rep : reports) {
			if (rep.getType() == ValidationType.REVOCATION)
				return rep.getValid();
		}
		return ValidStatus.INVALID;
	}

	public ValidStatus isValidMandant() {
		for (ShortReport rep : reports) {
			if (rep.getType() == ValidationType.MANDATOR)
				return rep.getValid();
		}
		return ValidStatus.INVALID;
	}

	public String getSignatureName() {
		return signatureName;
	}

	public void setSignatureName(String signatureName) {
		this.signatureName = signatureName;
	}

	public ReportCertificate getCertificateDetails() {
		return certificateDetails;
	}

	public void setCertificateDetails(ReportCertificate certificateDetails) {
		this.certificateDetails = certificateDetails;
	}

	public ReportMandator getMandatorDetails() {
		return mandatorDetails;
	}

	public void setMandatorDetails(ReportMandator mandatorDetails) {
		this.mandatorDetails = mandatorDetails;
	}

	public ReportRevocation getRevocationDetails() {
		return revocationDetails;
	}

	public void setRevocationDetails(ReportRevocation revocationDetails) {
		this.revocationDetails = revocationDetails;
	}

	public ReportTimestamp getTimestampDetails() {
		return timestampDetails;
	}

	public void setTimestampDetails(ReportTimestamp timestampDetails) {
		this.timestampDetails = timestampDetails;
	}

	public List<ShortReport> getReports() {
		return reports;
	}

	public void setReports(List<ShortReport> reports) {
		this.reports = reports;
	}

}
