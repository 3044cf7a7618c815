/*
 * Parses X.509 certificates from a string or bytes through the platform certificate factory, and
 * casts certificate arrays to X.509 lists.
 */
package ch.admin.suis.security.tools.util;

import ch.admin.suis.security.tools.exception.SecurityToolsException;

import java.io.ByteArrayInputStream;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

public final class CertificateUtil {

	private CertificateUtil() {
	}

	public static X509Certificate loadCertificate(final String pemCertificate) throws SecurityToolsException {
		// The string is turned into bytes with the platform default charset.
		return loadCertificate(pemCertificate.getBytes());
	}

	public static X509Certificate loadCertificate(final byte[] pemCertificate) throws SecurityToolsException {
		try {
			CertificateFactory cf = CertificateFactory.getInstance("X.509");
			return (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(pemCertificate));
		} catch (CertificateException ex) {
			throw new SecurityToolsException("Unable to create X.509 Certifcate", ex);
		}
	}

	public static List<X509Certificate> convert(final Certificate[] certs) {
		List<X509Certificate> x509Certs = new ArrayList<X509Certificate>(certs.length);
		for (Certificate cert : certs) {
			// Each element must be an X509Certificate, or the cast throws ClassCastException.
			x509Certs.add((X509Certificate) cert);
		}
		return x509Certs;
	}
}
