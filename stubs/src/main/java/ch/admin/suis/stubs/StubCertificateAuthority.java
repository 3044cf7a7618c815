/*
 * Stand-in for the certificate authority services (CA, CRL, OCSP) that the signing code talks to,
 * which cannot be had here. Its root CA issues RSA signer certificates whose CRL distribution point
 * and OCSP URL point at the stand-in itself, revokes them by serial, signs the CRL and answers OCSP.
 */
package ch.admin.suis.stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509CRLHolder;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.X509v2CRLBuilder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.cert.ocsp.BasicOCSPRespBuilder;
import org.bouncycastle.cert.ocsp.CertificateID;
import org.bouncycastle.cert.ocsp.CertificateStatus;
import org.bouncycastle.cert.ocsp.OCSPException;
import org.bouncycastle.cert.ocsp.OCSPReq;
import org.bouncycastle.cert.ocsp.OCSPRespBuilder;
import org.bouncycastle.cert.ocsp.Req;
import org.bouncycastle.cert.ocsp.RespID;
import org.bouncycastle.cert.ocsp.RevokedStatus;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * A root CA with the services of a real one, for tests and the example.
 */
public class StubCertificateAuthority {

    private static final long DAY = 24L * 60 * 60 * 1000;

    private final String baseUrl;
    private final KeyPair caKeys;
    private final X509Certificate caCertificate;
    private final AtomicLong serials = new AtomicLong(System.currentTimeMillis());
    private final Map<BigInteger, Date> revoked = new ConcurrentHashMap<BigInteger, Date>();

    /**
     * @param name the common name of the root CA
     * @param baseUrl where the stand-in serves /crl and /ocsp, or null for certificates without them
     */
    public StubCertificateAuthority(final String name, final String baseUrl) throws GeneralSecurityException {
        this.baseUrl = baseUrl;
        this.caKeys = newKeyPair();
        final X500Name subject = new X500Name("CN=" + name + ",O=Stand-in,C=CH");
        try {
            final X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(subject, nextSerial(),
                    new Date(System.currentTimeMillis() - DAY), new Date(System.currentTimeMillis() + 3650 * DAY),
                    subject, caKeys.getPublic());
            builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
            builder.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.keyCertSign | KeyUsage.cRLSign));
            this.caCertificate = toCertificate(builder.build(signer(caKeys.getPrivate())));
        } catch (IOException e) {
            throw new GeneralSecurityException(e);
        }
    }

    public static KeyPair newKeyPair() throws GeneralSecurityException {
        final KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        return generator.generateKeyPair();
    }

    public X509Certificate getCertificate() {
        return caCertificate;
    }

    /**
     * Issues a signer certificate (digitalSignature and nonRepudiation) valid from yesterday for a
     * year, with the CRL and OCSP URLs of the stand-in when it has a base URL.
     *
     * @param subject the distinguished name, e.g. "CN=Alice,C=CH"
     */
    public Credentials issueSigner(final String subject) throws GeneralSecurityException {
        return issue(subject, new KeyUsage(KeyUsage.digitalSignature | KeyUsage.nonRepudiation), null,
                new Date(System.currentTimeMillis() - DAY), new Date(System.currentTimeMillis() + 365 * DAY), true);
    }

    /**
     * Issues a certificate with the given key usage, extended key usage (critical when given) and
     * validity, with the CRL URL of the stand-in and, if asked for, its OCSP URL.
     */
    public Credentials issue(final String subject, final KeyUsage keyUsage, final KeyPurposeId extendedKeyUsage,
            final Date notBefore, final Date notAfter, final boolean withOcsp) throws GeneralSecurityException {
        final KeyPair keys = newKeyPair();
        try {
            final X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(
                    new JcaX509CertificateHolder(caCertificate).getSubject(), nextSerial(), notBefore, notAfter,
                    new X500Name(subject), keys.getPublic());
            builder.addExtension(Extension.keyUsage, true, keyUsage);
            if (extendedKeyUsage != null) {
                builder.addExtension(Extension.extendedKeyUsage, true, new ExtendedKeyUsage(extendedKeyUsage));
            }
            if (baseUrl != null) {
                final GeneralName crl = new GeneralName(GeneralName.uniformResourceIdentifier, baseUrl + "/crl");
                builder.addExtension(Extension.cRLDistributionPoints, false, new CRLDistPoint(new DistributionPoint[] {
                    new DistributionPoint(new DistributionPointName(new GeneralNames(crl)), null, null) }));
            }
            if (baseUrl != null && withOcsp) {
                builder.addExtension(Extension.authorityInfoAccess, false, new AuthorityInformationAccess(
                        new AccessDescription(AccessDescription.id_ad_ocsp,
                                new GeneralName(GeneralName.uniformResourceIdentifier, baseUrl + "/ocsp"))));
            }
            final X509Certificate certificate = toCertificate(builder.build(signer(caKeys.getPrivate())));
            return new Credentials(keys.getPrivate(), new X509Certificate[] { certificate, caCertificate });
        } catch (IOException e) {
            throw new GeneralSecurityException(e);
        }
    }

    /**
     * Issues a TLS server certificate for the host name.
     */
    public Credentials issueServer(final String host) throws GeneralSecurityException {
        final KeyPair keys = newKeyPair();
        try {
            final X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(
                    new JcaX509CertificateHolder(caCertificate).getSubject(), nextSerial(),
                    new Date(System.currentTimeMillis() - DAY), new Date(System.currentTimeMillis() + 365 * DAY),
                    new X500Name("CN=" + host), keys.getPublic());
            builder.addExtension(Extension.keyUsage, true,
                    new KeyUsage(KeyUsage.digitalSignature | KeyUsage.keyEncipherment));
            builder.addExtension(Extension.extendedKeyUsage, false, new ExtendedKeyUsage(KeyPurposeId.id_kp_serverAuth));
            builder.addExtension(Extension.subjectAlternativeName, false,
                    new GeneralNames(new GeneralName(GeneralName.dNSName, host)));
            final X509Certificate certificate = toCertificate(builder.build(signer(caKeys.getPrivate())));
            return new Credentials(keys.getPrivate(), new X509Certificate[] { certificate, caCertificate });
        } catch (IOException e) {
            throw new GeneralSecurityException(e);
        }
    }

    public void revoke(final BigInteger serial) {
        revoked.put(serial, new Date());
    }

    /**
     * @return the DER encoded CRL of this CA, valid for a day
     */
    public byte[] getCrl() throws GeneralSecurityException, IOException {
        final Date now = new Date();
        final X509v2CRLBuilder builder = new X509v2CRLBuilder(
                new JcaX509CertificateHolder(caCertificate).getSubject(), now);
        builder.setNextUpdate(new Date(now.getTime() + DAY));
        for (Map.Entry<BigInteger, Date> entry : revoked.entrySet()) {
            // Every entry gets the reason keyCompromise, because revoke takes no reason, whereas a
            // real CA records the reason it is given.
            builder.addCRLEntry(entry.getKey(), entry.getValue(), CRLReason.keyCompromise);
        }
        final X509CRLHolder crl = builder.build(signer(caKeys.getPrivate()));
        return crl.getEncoded();
    }

    /**
     * @param request a DER encoded OCSP request
     * @return the response, good or revoked per certificate, signed by this CA
     */
    public byte[] answerOcsp(final byte[] request) throws GeneralSecurityException, IOException {
        try {
            final OCSPReq ocspRequest = new OCSPReq(request);
            final X509CertificateHolder issuer = new JcaX509CertificateHolder(caCertificate);
            final BasicOCSPRespBuilder builder = new BasicOCSPRespBuilder(new RespID(issuer.getSubject()));
            for (Req single : ocspRequest.getRequestList()) {
                final CertificateID id = single.getCertID();
                final Date revocation = revoked.get(id.getSerialNumber());
                // Any serial that has not been revoked is reported as good, even one this CA never
                // issued. OCSP also allows the answer unknown, which this responder never gives.
                final CertificateStatus status = revocation == null ? CertificateStatus.GOOD
                        : new RevokedStatus(revocation, CRLReason.keyCompromise);
                builder.addResponse(id, status, new Date(), new Date(System.currentTimeMillis() + DAY), null);
            }
            final BasicOCSPResp response = builder.build(signer(caKeys.getPrivate()),
                    new X509CertificateHolder[] { issuer }, new Date());
            return new OCSPRespBuilder().build(OCSPRespBuilder.SUCCESSFUL, response).getEncoded();
        } catch (OCSPException e) {
            throw new GeneralSecurityException(e);
        }
    }

    private BigInteger nextSerial() {
        return BigInteger.valueOf(serials.incrementAndGet());
    }

    static ContentSigner signer(final PrivateKey key) throws GeneralSecurityException {
        try {
            return new JcaContentSignerBuilder("SHA256withRSA").build(key);
        } catch (OperatorCreationException e) {
            throw new GeneralSecurityException(e);
        }
    }

    private static X509Certificate toCertificate(final X509CertificateHolder holder) throws GeneralSecurityException {
        return new JcaX509CertificateConverter().getCertificate(holder);
    }

    /**
     * A private key with its certificate chain (the certificate first, the root last).
     */
    public static class Credentials {
        private final PrivateKey privateKey;
        private final X509Certificate[] chain;

        public Credentials(final PrivateKey privateKey, final X509Certificate[] chain) {
            this.privateKey = privateKey;
            this.chain = chain;
        }

        public PrivateKey getPrivateKey() {
            return privateKey;
        }

        public X509Certificate[] getChain() {
            return chain.clone();
        }

        public X509Certificate getCertificate() {
            return chain[0];
        }

        /**
         * @return a PKCS#12 file (in BouncyCastle's format) holding the key and its chain under the alias, with the password
         */
        public byte[] toPkcs12(final String alias, final String password) throws GeneralSecurityException, IOException {
            // written by BouncyCastle, which reads its own format
            final KeyStore store = KeyStore.getInstance("PKCS12", new BouncyCastleProvider());
            store.load(null, null);
            store.setKeyEntry(alias, privateKey, password.toCharArray(), chain);
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            store.store(out, password.toCharArray());
            return out.toByteArray();
        }
    }
}
