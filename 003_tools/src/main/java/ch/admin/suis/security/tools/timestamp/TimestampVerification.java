/*
 * Reads the timestamp token stored as an unsigned attribute of a PDF signature's CMS content and
 * reports the token's generation time, its certificates, whether it is valid and whether it is
 * trusted. getTimestampInfo drives the flow. The token and the first signer's signature bytes come
 * from the dictionary, and the token's certificates become the chain. chain[0] verifies the token,
 * and the token's message imprint must match a hash of the signature. The chain is then
 * PKIX-validated against the given keystore as of the token's time.
 */
package ch.admin.suis.security.tools.timestamp;

import com.lowagie.text.pdf.PdfDictionary;
import com.lowagie.text.pdf.PdfName;
import com.lowagie.text.pdf.PdfString;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.Security;
import java.security.cert.CertPath;
import java.security.cert.CertPathValidator;
import java.security.cert.CertPathValidatorException;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.PKIXParameters;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;

import org.apache.log4j.Logger;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationVerifier;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.tsp.TimeStampToken;
import org.bouncycastle.util.Properties;
import org.bouncycastle.util.Store;

public final class TimestampVerification {

	private static final String X509_CERTIFICATE_TYPE = "X.509";

	private static final String BOUNCY_CASTLE_PROVIDER = "BC";

	private static final Logger LOGGER = Logger.getLogger(TimestampVerification.class);

	static {
		// Registers the Bouncy Castle provider when the class loads; every lookup below that names
		// the "BC" provider depends on it.
		Security.addProvider(new BouncyCastleProvider());
	}

	/**
	 * Attribute type under which a signature timestamp token sits among a signer's unsigned
	 * attributes.
	 */
	private static final ASN1ObjectIdentifier TIMESTAMP = PKCSObjectIdentifiers.id_aa_signatureTimeStampToken;

	private TimestampVerification() {
	}

	/**
	 * Both helpers parse the same Contents bytes and use its first signer; a signature without a
	 * timestamp attribute ends as null from the overload below.
	 */
	public static TimestampInfo getTimestampInfo(final PdfDictionary signatureDict, final KeyStore tsaRoots) throws TimestampVerificationException {
		TimeStampToken token = getTimeStampToken(signatureDict);
		byte[] signature = getSignature(signatureDict);
		return getTimestampInfo(token, signature, tsaRoots);
	}

	/**
	 * Returns null when no token is given. Validity and trust are computed separately, so a token
	 * can be valid but untrusted. A token without certificates makes getCertificateChain throw
	 * before either check runs.
	 */
	public static TimestampInfo getTimestampInfo(final TimeStampToken token, final byte[] signature, final KeyStore tsaRoots) throws TimestampVerificationException {
		if (token == null) {
			return null;
		}
		TimestampInfo tsinfo = new TimestampInfo();
		Date signDate = token.getTimeStampInfo().getGenTime();
		tsinfo.setTimestamp(signDate);
		X509Certificate[] chain = getCertificateChain(token);
		tsinfo.setCertificateChain(chain);
		tsinfo.setValid(checkTimestampValidity(token, chain, signature));
		tsinfo.setTrusted(checkChainAndTrustedRoot(chain, tsaRoots, signDate));
		return tsinfo;
	}

	private static byte[] getSignature(final PdfDictionary signatureDict) throws TimestampVerificationException {
		PdfString content = signatureDict.getAsString(PdfName.CONTENTS);
		try {
			CMSSignedData cms = new CMSSignedData(content.getOriginalBytes());
			// Only the first signer counts; a missing Contents entry or an empty signer set fails
			// inside the try and is rethrown as TimestampVerificationException.
			SignerInformation signerInfo = (SignerInformation) cms.getSignerInfos().getSigners().toArray()[0];
			return signerInfo.getSignature();
		} catch (Exception e) {
			LOGGER.error("Error extracting signature from signature dictionary");
			throw new TimestampVerificationException("Error extracting signature from signature dictionary", e);
		}
	}

	private static boolean checkTimestampValidity(final TimeStampToken token, final X509Certificate[] chain, final byte[] signature) {
		// The first certificate is taken as the stamping one; the chain is never empty here
		// because getCertificateChain throws on that case.
		X509Certificate stamperCertificate = chain[0];
		try {
			X509CertificateHolder holder = new X509CertificateHolder(stamperCertificate.getEncoded());
			SignerInformationVerifier siv = new JcaSimpleSignerInfoVerifierBuilder().setProvider(BOUNCY_CASTLE_PROVIDER).build(holder);
			// validate throws when the token cannot be verified with this certificate; the token
			// is then reported invalid.
			token.validate(siv);
		} catch (Exception e) {
			LOGGER.error("Error validating timestamp certificate", e);
			return false;
		}
		byte[] hashedSig;
		try {
			// SHA-1 is tried first. If the token used another digest the comparison fails, e.g. a
			// 32-byte SHA-256 imprint never equals a 20-byte SHA-1 hash, and the check falls
			// through to the token's own algorithm.
			hashedSig = MessageDigest.getInstance("SHA1").digest(signature);
		} catch (Exception e) {
			LOGGER.error("Error hashing signature of original document", e);
			return false;
		}
		byte[] tokenHash = token.getTimeStampInfo().getMessageImprintDigest();
		boolean valid = Arrays.equals(hashedSig, tokenHash);
		if (valid) {
			return valid;
		}
		try {
			String oid = token.getTimeStampInfo().getMessageImprintAlgOID().getId();
			// The imprint algorithm's OID string is used as the digest name; if no installed
			// provider knows it, getInstance throws and the result is false.
			MessageDigest digest = MessageDigest.getInstance(oid);
			LOGGER.debug("Check timestamp with digest " + digest.getAlgorithm());
			hashedSig = digest.digest(signature);
		} catch (Exception e) {
			LOGGER.error("Error hashing signature of original document", e);
			return false;
		}
		return Arrays.equals(hashedSig, tokenHash);
	}

	private static X509Certificate[] getCertificateChain(final TimeStampToken token) throws TimestampVerificationException {
		ArrayList<X509Certificate> tempCertChain = new ArrayList<X509Certificate>();
		try {
			Store certificates = token.getCertificates();
			// getMatches(null) selects every certificate in the token's store.
			ArrayList<X509CertificateHolder> listCert = new ArrayList<X509CertificateHolder>(certificates.getMatches(null));
			for (X509CertificateHolder certHolder : listCert) {
				X509Certificate cert = new JcaX509CertificateConverter().setProvider("BC").getCertificate(certHolder);
				tempCertChain.add(cert);
			}
		} catch (Exception e) {
			LOGGER.error("Error extracting certificate chain from timestamp token");
			throw new TimestampVerificationException("Error extracting certificate chain from timestamp token", e);
		}
		List<X509Certificate> certificateChain = new ArrayList<X509Certificate>();

		try {
			CertificateFactory certfactory = CertificateFactory.getInstance(X509_CERTIFICATE_TYPE, BOUNCY_CASTLE_PROVIDER);
			// The path keeps the list's order, so the first certificate read back is the one
			// checkTimestampValidity treats as signer.
			CertPath certPath = certfactory.generateCertPath(tempCertChain);
			List<? extends Certificate> certificates = certPath.getCertificates();
			certificateChain = (List<X509Certificate>) certificates;
		} catch (Exception e) {
			LOGGER.error("Error ordering certificate chain from timestamp token");
			throw new TimestampVerificationException("Error ordering certificate chain from timestamp token", e);
		}

		if (certificateChain.isEmpty()) {
			LOGGER.error("Error extracting certificate chain from timestamp token - no certificates found");
			throw new TimestampVerificationException("Error extracting certificate chain from timestamp token - no certificates found");
		}
		LOGGER.debug("Certificate: " + certificateChain.get(0).getIssuerX500Principal().getName());
		X509Certificate[] result = new X509Certificate[certificateChain.size()];
		return certificateChain.toArray(result);

	}

	protected static TimeStampToken getTimeStampToken(final PdfDictionary signatureDict) throws TimestampVerificationException {
		PdfString content = signatureDict.getAsString(PdfName.CONTENTS);
		try {
			// Tells Bouncy Castle, for the current thread, to accept ASN.1 integers it would
			// otherwise reject for their encoding, so such signatures can still be parsed.
			Properties.setThreadOverride("org.bouncycastle.asn1.allow_unsafe_integer", true);
			CMSSignedData cms = new CMSSignedData(content.getOriginalBytes());
			SignerInformation signerInfo = (SignerInformation) cms.getSignerInfos().getSigners().toArray()[0];
			AttributeTable unsignedAttributes = signerInfo.getUnsignedAttributes();
			// A signer without unsigned attributes or without a timestamp attribute yields null,
			// meaning no timestamp.
			if (unsignedAttributes == null) {
				return null;
			}
			Attribute tsattribute = unsignedAttributes.get(TIMESTAMP);
			if (tsattribute == null) {
				return null;
			}
			// Only the first attribute value is read; it holds the token's own signed-data
			// structure, which is re-encoded and parsed as a separate CMS object.
			ASN1Encodable attrValue = tsattribute.getAttrValues().getObjectAt(0);
			CMSSignedData signedData = new CMSSignedData(attrValue.toASN1Primitive().getEncoded());
			return new TimeStampToken(signedData);
		} catch (Exception e) {
			LOGGER.error("Error extracting timestamp from signature dictionary");
			throw new TimestampVerificationException("Error extracting timestamp from signature dictionary", e);
		}
	}

	/**
	 * Any security failure is logged and becomes false. Example: with an unloaded keystore, the
	 * shortcut returns false, then PKIXParameters throws KeyStoreException, which
	 * verifyCertificationChain wraps and this method catches, giving false.
	 */
	@SuppressWarnings("unchecked")
	private static boolean checkChainAndTrustedRoot(final X509Certificate[] chain, final KeyStore tsaRoots, final Date signDate) {
		// A lone certificate that is itself a keystore entry is trusted as it is; any other one is
		// path-validated like a longer chain, so one issued by a keystore root is trusted too.
		if (chain.length < 2 && handleChainWithOneCertificate(chain, tsaRoots)) {
			return true;
		}
		List<X509Certificate> certList = Arrays.asList(chain);
		try {
			CertificateFactory certfactory
				= CertificateFactory.getInstance(X509_CERTIFICATE_TYPE, BOUNCY_CASTLE_PROVIDER);
			CertPath certPath = certfactory.generateCertPath(certList);
			verifyCertificationChain(certPath, tsaRoots, signDate);
			return true;
		} catch (GeneralSecurityException gse) {
			LOGGER.error("Error verifying certificate chain", gse);
			return false;
		}
	}

	@SuppressWarnings("unchecked")
	private static boolean handleChainWithOneCertificate(final X509Certificate[] chain, final KeyStore tsaRoots) {
		Enumeration<String> roots = null;
		try {
			roots = tsaRoots.aliases();
			while (roots.hasMoreElements()) {
				String alias = roots.nextElement();
				// Certificate equality compares encoded forms, so the entry must be the same
				// certificate, not merely one with the same name.
				if (tsaRoots.getCertificate(alias).equals(chain[0])) {
					return true;
				}
			}
			return false;
		} catch (KeyStoreException kse) {
			LOGGER.error("Unable to open/access given root tsa certificate keystore", kse);
			return false;
		}
	}

	/**
	 * Trust anchors are the keystore's trusted-certificate entries; a keystore with none makes
	 * PKIXParameters throw. Revocation is not checked, the added checker runs on each certificate,
	 * and validity periods are judged at the timestamp's date rather than now. Every failure is
	 * rethrown as CertPathValidatorException.
	 */
	public static void verifyCertificationChain(final CertPath certChain, final KeyStore tsaRoots,
			final Date signDate) throws CertPathValidatorException {
		PKIXParameters certPathValidatorParams;
		try {
			certPathValidatorParams = new PKIXParameters(tsaRoots);
			certPathValidatorParams.setRevocationEnabled(false);
			certPathValidatorParams.addCertPathChecker(new TSAPKIXChecker());
			certPathValidatorParams.setDate(signDate);
			CertPathValidator chainValidator = CertPathValidator.getInstance("PKIX", BOUNCY_CASTLE_PROVIDER);
			chainValidator.validate(certChain, certPathValidatorParams);
		} catch (GeneralSecurityException gse) {
			LOGGER.error("Error verifying certificate chain");
			throw new CertPathValidatorException(gse);
		}
	}

}
