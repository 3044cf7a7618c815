/*
 * Carries the outcome of validating files: an optional PDF report as bytes with its output file
 * name, an error text, and a list of FileReport entries. Each isValid query builds a summary
 * across all files. It starts from StatusUtil.initStatus on the list, then folds in each file's
 * status for one aspect (overall, signature, certificate, timestamp, revocation or mandant)
 * through StatusUtil.updateStatus. The XmlRootElement annotation lets JAXB marshal it to XML
 * through its getters and setters.
 */
package ch.admin.suis.client.core.service.to;

import ch.admin.suis.client.core.common.StatusUtil;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class ValidationResponseV2 {
	private byte[] pdfReport;
	private String pdfOutputFileName;
	private String error;
	private List<FileReport> fileReports;

	public byte[] getPdfReport() {
		return pdfReport;
	}

	public void setPdfReport(byte[] pdfReport) {
		this.pdfReport = pdfReport;
	}

	public String getError() {
		return error;
	}

	public void setError(String error) {
		this.error = error;
	}

	public void setPdfOutputFileName(String pdfOutputFileName) {
		this.pdfOutputFileName = pdfOutputFileName;
	}

	public String getPdfOutputFileName() {
		return pdfOutputFileName;
	}

	/**
	 * Creates the list on first access, so callers never get null and can add entries to the
	 * returned list directly. After setFileReports(null), the next call starts a fresh empty list.
	 */
	public List<FileReport> getFileReports() {
		if (fileReports == null)
			fileReports = new ArrayList<FileReport>();
		return fileReports;
	}

	public void setFileReports(List<FileReport> fileReports) {
		this.fileReports = fileReports;
	}

	public ValidStatus isValid() {
		List<FileReport> reports = this.getFileReports();
		// The initial state comes from the whole list, so it can depend on whether the list is
		// empty.
		ValidStatus state = StatusUtil.initStatus(reports);
		for (FileReport fileRep : getFileReports()) {
			state = StatusUtil.updateStatus(state, fileRep.isValid());
		}
		return state;
	}

	/**
	 * Each of the aspect queries below repeats this fold, taking each file's matching FileReport
	 * query as the value to merge.
	 */
	public ValidStatus isValidSig() {
		List<FileReport> reports = this.getFileReports();
		ValidStatus state = StatusUtil.initStatus(reports);
		for (FileReport fileRep : getFileReports()) {
			state = StatusUtil.updateStatus(state, fileRep.isValidSig());
		}
		return state;
	}

	public ValidStatus isValidCert() {
		List<FileReport> reports = this.getFileReports();
		ValidStatus state = StatusUtil.initStatus(reports);
		for (FileReport fileRep : getFileReports()) {
			state = StatusUtil.updateStatus(state, fileRep.isValidCert());
		}
		return state;
	}

	public ValidStatus isValidTimestamp() {
		List<FileReport> reports = this.getFileReports();
		ValidStatus state = StatusUtil.initStatus(reports);
		for (FileReport fileRep : getFileReports()) {
			state = StatusUtil.updateStatus(state, fileRep.isValidTimestamp());
		}
		return state;
	}

	public ValidStatus isValidRevoc() {
		List<FileReport> reports = this.getFileReports();
		ValidStatus state = StatusUtil.initStatus(reports);
		for (FileReport fileRep : reports) {
			state = StatusUtil.updateStatus(state, fileRep.isValidRevoc());
		}
		return state;
	}

	public ValidStatus isValidMandant() {
		List<FileReport> reports = this.getFileReports();
		ValidStatus state = StatusUtil.initStatus(reports);
		for (FileReport fileRep : reports) {
			state = StatusUtil.updateStatus(state, fileRep.isValidMandant());
		}
		return state;
	}

	@Override
	public String toString() {
		// Prints only the error and the output file name, not the report bytes or the file
		// reports.
		return "ValidationResponseV2 errors=" + this.error + ", pdf file name=" + this.pdfOutputFileName;
	}
}
