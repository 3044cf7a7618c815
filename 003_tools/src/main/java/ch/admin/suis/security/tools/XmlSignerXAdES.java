package ch.admin.suis.security.tools;

import ch.admin.suis.security.tools.keystore.SignerKeystore;

import com.google.inject.Inject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Security;
import java.security.cert.CertStore;
import java.security.cert.CertStoreParameters;
import java.security.cert.Certificate;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.apache.xml.security.keys.keyresolver.KeyResolverException;
import org.apache.xml.security.signature.XMLSignatureException;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.util.encoders.Base64;
import org.w3c.dom.CharacterData;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import xades4j.XAdES4jException;
import xades4j.production.AnonymousDataObjectReference;
import xades4j.production.DataObjectReference;
import xades4j.production.SignedDataObjects;
import xades4j.production.XadesBesSigningProfile;
import xades4j.production.XadesSigner;
import xades4j.production.XadesTSigningProfile;
import xades4j.properties.DataObjectDesc;
import xades4j.properties.QualifyingProperty;
import xades4j.properties.SignatureTimeStampProperty;
import xades4j.properties.SigningTimeProperty;
import xades4j.providers.CertificateValidationProvider;
import xades4j.providers.KeyingDataProvider;
import xades4j.providers.MessageDigestEngineProvider;
import xades4j.providers.SigningCertChainException;
import xades4j.providers.SigningKeyException;
import xades4j.providers.impl.DefaultMessageDigestProvider;
import xades4j.providers.impl.DefaultTimeStampTokenProvider;
import xades4j.providers.impl.PKIXCertificateValidationProvider;
import xades4j.verification.SignatureSpecificVerificationOptions;
import xades4j.verification.UnexpectedJCAException;
import xades4j.verification.XAdESVerificationResult;
import xades4j.verification.XadesVerificationProfile;
import xades4j.verification.XadesVerifier;

/**
 * XML signer supporting XAdES signatures.
 * 
 */
public class XmlSignerXAdES implements KeyingDataProvider {

	/** Logger */
	private static final Logger LOGGER = Logger.getLogger(XmlSignerXAdES.class);

	/** Key store to be used to sign XML files */
	private final SignerKeystore keystore;

	/** Timestamp server URLs */
	private List<String> tsaUrls;

	/**
	 * Constructor. Requires a key store to instanciate.
	 * 
	 * @param signerKeystore to use to sign XML files
	 */
	public XmlSignerXAdES(SignerKeystore signerKeystore) {
		if (signerKeystore == null) {
			throw new IllegalArgumentException("Keystore must not be null");
		}
		keystore = signerKeystore;

		// Provider registration is ignored when BouncyCastle is already installed, so building
		// several signers adds it only once.
		Security.addProvider(new BouncyCastleProvider());
	}

	/**
	 * Set timestamp sever URLs. A null or empty list means no timestamp will be added.
	 *
	 * @param urls list of URLs (possibly null or empty to not add a timestamp)
	 */
	public void setTSAUrls(List<String> urls) {
		this.tsaUrls = urls;
	}

	/**
	 * Sign the file with a detached XAdES signature.
	 */
	public byte[] signDetached(File file, boolean anonym) throws XAdES4jException, ParserConfigurationException,
					TransformerException, IOException {

		DataObjectDesc o;
		String uri = file.getName();
		File parent = file.getParentFile();
		if (parent == null) {
			// A bare file name has no parent, so it is resolved against the working directory.
			parent = new File(".");
		}
		// Named references are resolved against this directory URI. For /data/in/a.xml the
		// reference is "a.xml" and the base is the URI of /data/in.
		String base = parent.toURI().toString();

		InputStream fis = null;

		try {
			if (anonym) {
				fis = Files.newInputStream(file.toPath());
				o = new AnonymousDataObjectReference(fis);
			} else {
				o = new DataObjectReference(uri);
			}

			SignedDataObjects objs = new SignedDataObjects(o).withBaseUri(base);

			// Tries to sign first with TSA, if it fails, retries with next address
			Document doc = null;
			// A null list is replaced in the field itself, so later calls see an empty list until
			// setTSAUrls is called again.
			if (tsaUrls == null) {
				tsaUrls = new ArrayList<>();
			}
			if (tsaUrls.isEmpty()) {
				LOGGER.debug("Signing " + file.getAbsolutePath() + " without TSA");
				doc = sign(objs, null);
			}
			// Only an XAdES4jException moves on to the next TSA. Any other exception ends signing
			// at once. Failure with the last URL rethrows that exception, so doc is never null
			// after the loop.
			for (int i = 0; i < tsaUrls.size(); i++) {
				String url = tsaUrls.get(i);
				try {
					LOGGER.debug("Signing " + file.getAbsolutePath() + " with TSA " + url);
					doc = sign(objs, url);
				} catch (XAdES4jException e) {
					LOGGER.error("Signing failed with TSA " + url + " (" + e.getLocalizedMessage() + ")");
					if (i < tsaUrls.size() - 1) {
						LOGGER.debug("Retry signing with TSA " + tsaUrls.get(i + 1));
						if (anonym) {
							// the failed attempt has read the file: the next one reads it anew
							fis.close();
							fis = Files.newInputStream(file.toPath());
							// Only the anonymous reference consumes a stream. A named reference is
							// resolved from the base URI each time, so its objs can be reused as
							// is.
							objs = new SignedDataObjects(new AnonymousDataObjectReference(fis)).withBaseUri(base);
						}
					} else {
						LOGGER.debug("No more TSA to retry signing");
						throw e;
					}
					continue;
				}
				break;
			}

			// return the produced document
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			Transformer xformer = TransformerFactory.newInstance().newTransformer();
			xformer.transform(new DOMSource(doc), new StreamResult(bos));
			return bos.toByteArray();
		} finally {
			// This also closes the stream when the last TSA failure is rethrown.
			if (fis != null) {
				fis.close();
			}
		}
	}

	/**
	 * Sign an InputStream with a detached XAdES signature.
	 *
	 * @return byte[] (the signature document)
	 */
	public byte[] signDetached(InputStream inputStream) throws XAdES4jException, ParserConfigurationException, TransformerException,
					IOException {

		// kept, so that a retry with the next TSA signs the content anew
		byte[] content = IOUtils.toByteArray(inputStream);
		// The whole content is held in memory so each retry can read it from the start.
		DataObjectDesc ref = new AnonymousDataObjectReference(new ByteArrayInputStream(content));

		// The anonymous reference carries no URI, so the base URI is only a placeholder.
		SignedDataObjects objs = new SignedDataObjects(ref).withBaseUri(".");

		// Tries to sign first with TSA, if it fails, retries with next address
		Document doc = null;
		if (tsaUrls == null) {
			tsaUrls = new ArrayList<>();
		}
		if (tsaUrls.isEmpty()) {
			LOGGER.debug("Signing input stream without TSA");
			doc = sign(objs, null);
		}
		for (int i = 0; i < tsaUrls.size(); i++) {
			String url = tsaUrls.get(i);
			try {
				LOGGER.debug("Signing with TSA " + url);
				doc = sign(objs, url);
			} catch (XAdES4jException e) {
				LOGGER.error("Signing failed with TSA " + url + " (" + e.getLocalizedMessage() + ")");
				if (i < tsaUrls.size() - 1) {
					LOGGER.debug("Retry signing with TSA " + tsaUrls.get(i + 1));
					objs = new SignedDataObjects(new AnonymousDataObjectReference(new ByteArrayInputStream(content)))
							.withBaseUri(".");
				} else {
					LOGGER.debug("No more TSA to retry signing");
					throw e;
				}
				continue;
			}
			break;
		}

		// return the produced document
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		Transformer xformer = TransformerFactory.newInstance().newTransformer();
		xformer.transform(new DOMSource(doc), new StreamResult(bos));
		return bos.toByteArray();
	}

	/**
	 * Sign files with TSA or not.
	 */
	private Document sign(SignedDataObjects objs, String url) throws XAdES4jException, ParserConfigurationException {

		XadesSigner signer;
		if (url == null) {
			// Without a URL the signature is XAdES-BES, with no timestamp. With a URL it is
			// XAdES-T and needs the TSA to answer.
			XadesBesSigningProfile profile = new XadesBesSigningProfile(this);
			signer = profile.newSigner();
		} else {
			XadesTSigningProfile profile = new XadesTSigningProfile(this);
			// A fresh provider is built per attempt, so each call is bound to exactly one TSA URL.
			TsaProvider tsaProvider = new TsaProvider(new DefaultMessageDigestProvider());
			tsaProvider.setTSAUrl(url);
			profile.withTimeStampTokenProvider(tsaProvider);
			signer = profile.newSigner();
		}

		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
		dbf.setNamespaceAware(true);

		Document doc = dbf.newDocumentBuilder().newDocument();
		long start = System.currentTimeMillis();
		// The signature element is appended to the empty document and becomes its root.
		signer.sign(objs, doc);
		LOGGER.info("Signed in " + (System.currentTimeMillis() - start) + "ms");
		return doc;
	}

	/**
	 * Verify XAdES signature. The signature could be detached.
	 * 
	 * @param signature     file containing the signature document
	 * @param signedFile    file containing the signed document (or null)
	 * @param sigCert       signing certificate for the verification
	 * @param rootsIntermed root and intermediate certificates (can be null)
	 * @param tsaCert       trusted TSA certificates
	 * @return the verification result
	 */
	public XAdESVerificationResult verifySignature(File signature, File signedFile, X509Certificate sigCert,
					List<Certificate> rootsIntermed, List<Certificate> tsaCert) throws GeneralSecurityException, IOException,
					XAdES4jException, ParserConfigurationException, SAXException, KeyResolverException, XMLSignatureException {

		// Load the signature file
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);
		dbf.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
		Document document = dbf.newDocumentBuilder().parse(signature);
		if (signedFile != null) {
			SignatureSpecificVerificationOptions options = new SignatureSpecificVerificationOptions();
			File parent = signedFile.getParentFile();
			if (parent == null) {
				parent = new File(".");
			}
			String base = parent.toURI().toString();
			// Named references in the signature resolve against the signed file's directory. The
			// file's stream serves any anonymous reference.
			options.useBaseUri(base);
			InputStream inputStream = null;
			try {
				inputStream = Files.newInputStream(signedFile.toPath());
				XAdESVerificationResult res = doVerifySignature(document, options.useDataForAnonymousReference(inputStream), sigCert,
								rootsIntermed, tsaCert);
				LOGGER.info("Signature of " + signature.getAbsolutePath() + " is valid");
				return res;
			} finally {
				// The stream opened here is closed here. The signature document has already been
				// parsed into memory.
				IOUtils.closeQuietly(inputStream);
			}
		} else {
			XAdESVerificationResult res = doVerifySignature(document, null, sigCert, rootsIntermed, tsaCert);
			// The signature has been successfully verified
			LOGGER.info("Signature of " + signature.getAbsolutePath() + " is valid");
			return res;
		}
	}

	/**
	 * Verify XAdES signature. The signature could be detached.
	 * 
	 * @param signatureStream  stream containing the signature document
	 * @param signedFileStream stream containing the signed document (or null)
	 * @param sigCert          signing certificate for the verification
	 * @param rootsIntermed    root and intermediate certificates (can be null)
	 * @param tsaCert          trusted TSA certificates
	 * @return the verification result
	 */
	public XAdESVerificationResult verifySignature(InputStream signatureStream, InputStream signedFileStream, X509Certificate sigCert,
					List<Certificate> rootsIntermed, List<Certificate> tsaCert)
					throws GeneralSecurityException, IOException, XAdES4jException, ParserConfigurationException, SAXException, KeyResolverException,
					XMLSignatureException {

		// Load the signature file
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);
		dbf.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
		Document document = dbf.newDocumentBuilder().parse(signatureStream);
		SignatureSpecificVerificationOptions options = null;
		if (signedFileStream != null) {
			options = new SignatureSpecificVerificationOptions();
			options.useBaseUri(".");
			// The caller owns both streams. Neither is closed here, and the signed stream is
			// consumed by verification.
			options.useDataForAnonymousReference(signedFileStream);
		}
		XAdESVerificationResult res = doVerifySignature(document, options, sigCert, rootsIntermed, tsaCert);
		// The signature has been successfully verified
		LOGGER.info("Signature from the supplied stream is valid");
		return res;
	}

	/**
	 * Verify the digital signature.
	 * 
	 * @param signatureDocument the signature Document object.
	 * @param options           the signature specific verification options to use for the given signature document (or null).
	 * @param sigCert           signing certificate
	 * @param rootsIntermed     valid intermediates (can be null)
	 * @param tsaCert           valid TSAs
	 * @return the verification result
	 */
	private XAdESVerificationResult doVerifySignature(Document signatureDocument,
					SignatureSpecificVerificationOptions options, X509Certificate sigCert, List<Certificate> rootsIntermed, List<Certificate> tsaCert)
					throws GeneralSecurityException, IOException, XAdES4jException, ParserConfigurationException, SAXException, KeyResolverException,
					XMLSignatureException {

		// Trust anchors for the certificate validation
		KeyStore trust = KeyStore.getInstance(KeyStore.getDefaultType());
		// Loading with null creates an empty in-memory store. A KeyStore must be loaded before
		// setCertificateEntry accepts entries.
		trust.load(null, null);
		// tsaCert must not be null, though it may be empty. Aliases run "tsa0", "tsa1", and so on.
		for (int i = 0; i < tsaCert.size(); i++) {
			trust.setCertificateEntry("tsa" + i, tsaCert.get(i));
		}

		CertStore store = null;
		if (rootsIntermed != null && !rootsIntermed.isEmpty()) {
			// Add all self-signed certificates to the trusted KeyStore
			for (int i = 0; i < rootsIntermed.size(); i++) {
				X509Certificate cert = (X509Certificate) rootsIntermed.get(i);
				// Issuer equal to subject is taken as self-signed. The signature on the
				// certificate is not checked here.
				if (cert.getIssuerX500Principal().equals(cert.getSubjectX500Principal())) {
					// Is self-signed, so trust anchor
					trust.setCertificateEntry("sig" + i, cert);
					LOGGER.debug("Add to trust: " + cert.getSubjectX500Principal().getName());
				}
			}

			// Add the intermediate certificates to the CertStore to possibly verify the signature
			LOGGER.debug("Intermediate store: " + rootsIntermed.size());
			// Roots and intermediates alike go into the store, so path building can find any of
			// them.
			CertStoreParameters cparam = new CollectionCertStoreParameters(rootsIntermed);
			store = CertStore.getInstance("Collection", cparam);
		} else {
			// Signature direct trust
			trust.setCertificateEntry("sig", sigCert);
			LOGGER.debug("Add to trust: " + sigCert.getSubjectX500Principal().getName());
		}

		if (sigCert.getIssuerX500Principal().equals(sigCert.getSubjectX500Principal())) {
			// This reuses the alias "sig", which differs from the "sig0", "sig1" aliases above. A
			// self-signed signing certificate therefore becomes a trust anchor even when
			// intermediates were supplied.
			trust.setCertificateEntry("sig", sigCert);
			LOGGER.debug("Add self-signed to trust: " + sigCert.getSubjectX500Principal().getName());
		}

		// The false argument turns revocation checking off. When no intermediates were given, the
		// array holds a single null store.
		CertificateValidationProvider certValidator = new PKIXCertificateValidationProvider(trust, false, new CertStore[] { store });

		// Prepare the verification
		XadesVerificationProfile profile = new XadesVerificationProfile(certValidator);
		XadesVerifier verifier = profile.newVerifier();

		// Try to verify the signature. If it fails, an XAdES4jException will be thrown
		Element sigElem = signatureDocument.getDocumentElement();
		// An invalid signature or an untrusted certificate path throws instead of returning a
		// result.
		XAdESVerificationResult res = verifier.verify(sigElem, options);
		LOGGER.debug("Signature form: " + res.getSignatureForm() + ", " + res.getSignatureForm().getFullName());
		LOGGER.debug("Signature algorithm: " + res.getSignatureAlgorithmUri());
		LOGGER.debug("Signature subject: " + res.getXmlSignature().getKeyInfo().getX509Certificate().getSubjectDN().getName());
		LOGGER.debug("Signing time: " + getSignatureTime(res));
		LOGGER.debug("Timestamp time: " + getTsaSignatureTime(res));
		return res;
	}

	/**
	 * Return signature time if available
	 *
	 * @return java.util.Date (null if no valid time is found)
	 */
	public Date getSignatureTime(XAdESVerificationResult result) {
		// This returns the first SigningTimeProperty found, or null when the signature has none.
		for (QualifyingProperty prop : result.getQualifyingProperties().all()) {
			if (prop instanceof SigningTimeProperty) {
				SigningTimeProperty time = (SigningTimeProperty) prop;
				return time.getSigningTime().getTime();
			}
		}
		return null;
	}

	/**
	 * Return timestamp if available
	 *
	 * @return java.util.Date (null if no valid time is found)
	 */
	public Date getTsaSignatureTime(XAdESVerificationResult result) {
		// This returns the time of the first signature timestamp, or null for a signature without
		// one, such as XAdES-BES.
		for (QualifyingProperty prop : result.getQualifyingProperties().all()) {
			if (prop instanceof SignatureTimeStampProperty) {
				SignatureTimeStampProperty time = (SignatureTimeStampProperty) prop;
				return time.getTime();
			}
		}
		return null;
	}

	/**
	 * Interface for KeyingDataProvider
	 */
	@Override
	public List<X509Certificate> getSigningCertificateChain() throws SigningCertChainException, UnexpectedJCAException {
		List<X509Certificate> list = new ArrayList<>();
		// The keystore's order is kept, because xades4j treats the first entry as the signing
		// certificate. A non-X.509 entry throws ClassCastException.
		for (Certificate cert : keystore.getCertificateChain()) {
			list.add((X509Certificate) cert);
		}
		return list;
	}

	/**
	 * Interface KeyingDataProvider
	 */
	@Override
	public PrivateKey getSigningKey(X509Certificate xc) throws SigningKeyException, UnexpectedJCAException {
		// The requested certificate is ignored; the keystore's single private key is always
		// returned.
		return keystore.getPrivateKey();
	}

	/**
	 * Helper for extracting digest from signature file
	 */
	public byte[] extractDigest(InputStream signature) {
		try {
			// Load the signature file
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setNamespaceAware(true);
			dbf.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document doc = db.parse(signature);
			// First ds:DigestValue element
			NodeList nl = doc.getElementsByTagNameNS("http://www.w3.org/2000/09/xmldsig#", "DigestValue");
			CharacterData cd = (CharacterData) nl.item(0).getFirstChild();
			return Base64.decode(cd.getData());
		} catch (Exception ex) {
			LOGGER.error("Cannot extract digest from document", ex);
			return null;
		}
	}

	private static class TsaProvider extends DefaultTimeStampTokenProvider {

		private String url;

		/**
		 * Guice builds this through the constructor with the injected digest provider.
		 */
		@Inject
		public TsaProvider(MessageDigestEngineProvider messageDigestProvider) {
			super(messageDigestProvider);
		}

		/**
		 * This overrides the URL lookup of DefaultTimeStampTokenProvider, so the URL set per
		 * attempt is the one contacted.
		 */
		protected String getTSAUrl() {
			return this.url;
		}

		protected void setTSAUrl(String url) {
			this.url = url;
		}
	}
}
