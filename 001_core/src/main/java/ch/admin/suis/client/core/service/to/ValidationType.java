package ch.admin.suis.client.core.service.to;

public enum ValidationType {
	INTEGRITY, // Validation of the checksum OK, document not modified since the signature
	CERTIFICATE, // Validity of the certificate at the moment of signature regarding (not)use and revocation list
	REVOCATION, // Any entry of the revocation list is regarding this certificate
	MANDATOR, // The mandator inside the certificate validate that the certificate can sign this document
	/**
	 * Validity of the signature timestamp; SignatureReport looks each type up by its first
	 * matching report.
	 */
	TIMESTAMP
}
