/*
 * Qualification levels held in ReportCertificate's qualification field, with German constant
 * names.
 */
package ch.admin.suis.client.core.service.to;

public enum CertificateQualification {
	FORTGESCHRITTEN, 
	QUALIFIZIERT, 
	GEREGELT;
}
