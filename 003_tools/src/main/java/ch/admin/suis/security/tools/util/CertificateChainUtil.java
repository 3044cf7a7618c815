package ch.admin.suis.security.tools.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.NoSuchProviderException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.bouncycastle.cms.CMSSignedData;

public final class CertificateChainUtil {

	private static final String ERR_SORT_BASE = "Unable to sort a list of certificates.";

	private CertificateChainUtil() {
	}

	/**
	 * Sorts the certificate chain. The certs array must contain exactly a
	 * complete certificate chain (no CRLs, no Root CA certs from other chains).
	 * 
	 * @param certs
	 *            = a List of X509 certificates to sort (modified during
	 *            execution)
	 * @return the certChain in the sort order Leave Cert ... Root Cert
	 * @throws CertificateChainException
	 *             if no root certificate is found
	 */
	public static List<X509Certificate> sortCertChain(final List<X509Certificate> certs)
			throws CertificateChainException {
		X509Certificate rootCert = null;
		// First step: find the root cert
		for (X509Certificate cert : certs) {
			// The root is the first certificate whose issuer and subject names are equal. Names
			// are compared as strings, and no signature is checked.
			if (cert.getIssuerX500Principal().getName().equals(cert.getSubjectX500Principal().getName())) {
				rootCert = cert;
				break;
			}
		}
		if (rootCert == null) {
			throw new CertificateChainException(ERR_SORT_BASE + " The root certificate is missing.");
		}

		// The caller's list is modified: the root and each linked certificate are removed.
		// Whatever cannot be linked stays there and is left out of the result.
		certs.remove(rootCert);
		ArrayList<X509Certificate> sortedCerts = new ArrayList<X509Certificate>(certs.size());
		sortedCerts.add(rootCert);

		boolean sortedOneCert = true;
		// Each pass prepends the first certificate issued by the current head, so the result runs
		// leaf to root. For example, [leaf, root, intermediate] becomes [leaf, intermediate,
		// root].
		while (certs.size() > 0 && sortedOneCert) {
			sortedOneCert = false;
			X509Certificate certAbove = sortedCerts.get(0);
			String subjectAbove = certAbove.getSubjectX500Principal().getName();
			for (X509Certificate cert : certs) {
				String issuer = cert.getIssuerX500Principal().getName();
				if (subjectAbove.equals(issuer)) {
					sortedCerts.add(0, cert);
					// Breaking right after the removal keeps the for-each loop from continuing
					// over the modified list.
					certs.remove(cert);
					sortedOneCert = true;
					break;
				}
			}
		}
		return sortedCerts;
	}

	/**
	 * Returns the head of the sorted chain and modifies certs as sortCertChain does.
	 */
	public static X509Certificate getLeaveCert(final List<X509Certificate> certs) throws CertificateChainException {
		return sortCertChain(certs).get(0);
	}

	/**
	 * Converts a chain of certificates to a sorted list of
	 * X509Certificate objects<br>
	 * 
	 * @param certs
	 *            an array of Certficate objects<br>
	 * 
	 * @return the certChain in the sort order Leave Cert ... Root Cert<br>
	 * @throws CertificateChainException
	 *             if the chain cannot be sorted
	 */
	public static List<X509Certificate> convert(final Certificate[] certs) throws CertificateChainException {
		return sortCertChain(CertificateUtil.convert(certs));
	}

	public static List<X509Certificate> getAllCertificates(final CMSSignedData cmsSignedData)
			throws CertificateChainException {
		try {
			// Needs a self-issued root among the CMS certificates, otherwise it throws.
			return sortCertChain(getAllCertificates(cmsSignedData.getEncoded()));
		} catch (IOException ex) {
			throw new CertificateChainException(ex);
		}
	}

	/**
	 * Same parse without sorting, so no root is required.
	 */
	public static List<X509Certificate> getAllCertificatesUnsorted(final byte[] data) throws CertificateChainException {
		return getAllCertificates(data);
	}

	private static List<X509Certificate> getAllCertificates(final byte[] data) throws CertificateChainException {
		try {
			InputStream inStream = new ByteArrayInputStream(data);
			@SuppressWarnings("deprecation")
			CertificateFactory cf = CertificateFactory.getInstance("X.509", "BC");
			// The BC X.509 factory reads the certificate set out of CMS/PKCS#7 data as well as
			// plain certificates.
			Collection certCollection = cf.generateCertificates(inStream);
			Iterator certIterator = certCollection.iterator();
			List<X509Certificate> certs = new ArrayList<X509Certificate>();
			while (certIterator.hasNext()) {
				X509Certificate cert = (X509Certificate) certIterator.next();
				certs.add(cert);
			}
			return certs;
		} catch (CertificateException ex) {
			throw new CertificateChainException(ex);
		} catch (NoSuchProviderException ex) {
			throw new CertificateChainException(ex);
		}
	}

}
