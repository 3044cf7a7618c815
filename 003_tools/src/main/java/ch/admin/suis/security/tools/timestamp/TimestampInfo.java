/*
 * Holds the result of checking one timestamp: its time, its certificate chain, and flags for
 * validity and a trusted root. Each field is null or false until its setter is called, and
 * toString renders them as labelled lines.
 */
package ch.admin.suis.security.tools.timestamp;

import java.security.cert.X509Certificate;
import java.util.Date;

/**
 * Holds the time, certificate chain and validation state of a timestamp.
 */
public class TimestampInfo {
	
	private static final String NEWLINE = System.getProperty("line.separator");
	
	private Date timestamp = null;
	private X509Certificate[] certificateChain = null;
	private boolean valid = false;
	private boolean trusted = false;
	
	public X509Certificate[] getCertificateChain() {
		return this.certificateChain;
	}
	public void setCertificateChain(X509Certificate[] certificateChain) {
		// Stores a shallow copy of the array, so later changes to the caller's array don't reach
		// this object; a null argument throws NullPointerException.
		this.certificateChain = certificateChain.clone();
	}
	public Date getTimestamp() {
		return timestamp;
	}
	public void setTimestamp(Date timestamp) {
		this.timestamp = timestamp;
	}
	public boolean isTrusted() {
		return trusted;
	}
	public void setTrusted(boolean trusted) {
		this.trusted = trusted;
	}
	public boolean isValid() {
		return valid;
	}
	public void setValid(boolean valid) {
		this.valid = valid;
	}	

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("Timestamp: ");
		sb.append(timestamp);
		sb.append(NEWLINE);
		// Skipped while no chain has been set, so toString also works on a fresh instance; each
		// certificate adds one Subject line.
		if (certificateChain != null) {
			for (X509Certificate c : certificateChain) {
				sb.append("Subject: ");
				sb.append(c.getSubjectX500Principal());
				sb.append(NEWLINE);
			}
		}
		sb.append("Timestamp valid: ");
		sb.append(valid);
		sb.append(NEWLINE);
		sb.append("Timestamp from trusted root: ");
		sb.append(trusted);
		return sb.toString();
	}
	
	
}
