package ch.admin.suis.security.tools.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x500.AttributeTypeAndValue;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.bouncycastle.util.encoders.Hex;

/**
 * Helper methods to read information from X509-Certificates.
 * 
 */

public final class CertificateInfo {
	/**
	 * Serial numbers are printed in hex; for example, serial 255 becomes "ff".
	 */
	private static final int HEX_RADIX = 16;

	private CertificateInfo() {
	}

	/**
	 * @param cert
	 *            the certificate to inspect.
	 * @return returns a map with some useful informations e.g.
	 *         Serial, Issuer, Fingerprints.
	 * @throws CertificateEncodingException
	 *             if Exception during encoding certificate occur.
	 * @throws NoSuchAlgorithmException
	 *             if a digest algorithm is not available
	 */
	public static Map<String, String> getInfo(final X509Certificate cert)
			throws CertificateEncodingException, NoSuchAlgorithmException {
		// A HashMap is used, so iteration order does not follow insertion order.
		Map<String, String> values = new HashMap<String, String>();
		values.put("Serial", getSerialNumber(cert));
		values.put("Issuer", cert.getIssuerDN().getName());
		values.put("Fingerprint (SHA-1)", getCertFingerPrint("SHA-1", cert));
		values.put("Fingerprint (MD5)", getCertFingerPrint("MD5", cert));
		return values;
	}

	/**
	 * Calculates the fingerprint of the provided java certificate.
	 * @param digest
	 *            algorithm to use, e.g. MD5 or SHA-1
	 * @param certificate
	 *            the certificate to inspect
	 * @return Hex-String of the fingerprint
	 * @throws CertificateEncodingException
	 *             if an error during encoding occurs
	 * @throws NoSuchAlgorithmException
	 *             if the algorithm is not supported or does not exist.
	 */
	public static String getCertFingerPrint(final String digest, final X509Certificate certificate)
			throws CertificateEncodingException, NoSuchAlgorithmException {
		byte[] encoded = certificate.getEncoded();
		MessageDigest messageDigest = MessageDigest.getInstance(digest);
		byte[] hash = messageDigest.digest(encoded);
		// Lowercase hex without separators; a 20-byte SHA-1 digest gives 40 characters.
		return new String(Hex.encode(hash));
	}

	/**
	 * One line per certificate as CN/serial, each indented two spaces more than the one before.
	 * Two certificates give "A/1f\n  B/2a", and null gives "". A subject without CN contributes an
	 * empty name.
	 */
	public static String certChainToString(final X509Certificate[] chain) {
		if (chain == null) {
			return "";
		}
		String space = "";
		String res = "";
		for (X509Certificate c : chain) {
			res += (space + extractSubject(c, BCStyle.CN) + "/" + getSerialNumber(c) + "\n");
			space = space + "  ";
		}
		return res.trim();
	}

	/**
	 * Extracts a field from the subject.
	 * 
	 * @param subject
	 *            e.g.
	 *            "SERIALNUMBER=102000000001580,CN=CA Swiss Government Enhanced CA 01,O=Admin"
	 * @param field
	 *            e.g. SERIALNUMBER or CN
	 * @return the value of the field, empty string if not found
	 * @deprecated please use {@link #extractSubject(String, ASN1ObjectIdentifier)} instead
	 */
	@Deprecated
	public static String extractSubject(final String subject, final String field) {
		String[] split = subject.split(",");
		for (String s : split) {
			// Takes the first comma-separated component that starts with field and '=', ignoring
			// case. It then drops field plus one character, the '='.
			if (s.toLowerCase().startsWith(field.toLowerCase() + "=")) {
				return s.substring(field.length() + 1).trim();
			}
		}
		return "";
	}

	/**
	 * Extracts a field from the subject.
	 * 
	 * @param cert
	 *            the certificate to inspect
	 * @param field
	 *            a field like e.g. SERIALNUMBER or CN
	 * @return the value of the field, empty string if not found.
	 * @deprecated please use {@link #extractSubject(X509Certificate, ASN1ObjectIdentifier)} instead
	 */
	@Deprecated
	public static String extractSubject(final X509Certificate cert, final String field) {
		return extractSubject(cert.getSubjectX500Principal().getName(), field);
	}

	public static String getSerialNumber(final X509Certificate cert) {
		return cert.getSerialNumber().toString(HEX_RADIX);
	}

	/**
	 * Extracts a field from the subject.
	 * 
	 * @param subject
	 *            e.g.
	 *            "SERIALNUMBER=102000000001580,CN=CA Swiss Government Enhanced CA 01,O=Admin"
	 * @param field
	 *            e.g. SERIALNUMBER or CN
	 * @return the value of the field, empty string if not found
	 */
	public static String extractSubject(final String subject, final ASN1ObjectIdentifier field) {
		// Only the first RDN of that type is used, and only the first attribute of a multi-valued
		// RDN. A subject lacking the field gives "".
		X500Name principal = new X500Name(subject);
		RDN[] rdns = principal.getRDNs(field);
		if (rdns == null || rdns.length < 1) {
			return "";
		}

		AttributeTypeAndValue firstAttribute = principal.getRDNs(field)[0].getFirst();
		if (firstAttribute == null) {
			return "";
		}

		return IETFUtils.valueToString(firstAttribute.getValue());
	}

	/**
	 * Extracts a field from the subject.
	 * 
	 * @param cert
	 *            the certificate to inspect
	 * @param field
	 *            a field like e.g. SERIALNUMBER or CN
	 * @return the value of the field, empty string if not found.
	 */
	public static String extractSubject(final X509Certificate cert, final ASN1ObjectIdentifier field) {
		final String subject = cert.getSubjectX500Principal().getName();
		return extractSubject(subject, field);
	}

}
