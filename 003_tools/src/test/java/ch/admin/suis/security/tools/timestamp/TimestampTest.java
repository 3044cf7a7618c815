/*
 * Starts one set of stub servers for the class and checks time-stamps on CMS, PDF and XAdES
 * signatures against its time-stamp authority. It also checks whether tokens are trusted and what
 * revocation data a signed PDF embeds. The keystore holds a signer issued by the stub certificate
 * authority, so roots built from that authority's certificate make tokens trusted, while roots
 * from the TestData authority do not. Most requests list DEAD before the real authority, so each
 * client must move on when the first address cannot be reached. The servers stop after all tests.
 */
package ch.admin.suis.security.tools.timestamp;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.admin.suis.security.tools.PdfSigner;
import ch.admin.suis.security.tools.PdfSignerException;
import ch.admin.suis.security.tools.TestData;
import ch.admin.suis.security.tools.XmlSignerXAdES;
import ch.admin.suis.security.tools.keystore.SignerKeystore;
import ch.admin.suis.security.tools.pkcs7.CmsSigner;
import ch.admin.suis.security.tools.util.HashUtil;
import ch.admin.suis.stubs.StubCertificateAuthority.Credentials;
import ch.admin.suis.stubs.StubServers;

import com.lowagie.text.pdf.AcroFields;
import com.lowagie.text.pdf.PdfName;
import com.lowagie.text.pdf.PdfPKCS7;
import com.lowagie.text.pdf.PdfReader;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509CRLHolder;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.tsp.TimeStampToken;
import org.bouncycastle.util.CollectionStore;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import xades4j.XAdES4jException;
import xades4j.verification.XAdESVerificationResult;

class TimestampTest {

    /** Nothing listens there. */
    private static final String DEAD = "http://127.0.0.1:9/tsa";

    @TempDir
    static File dir;

    static StubServers servers;
    static SignerKeystore keystore;

    @BeforeAll
    static void start() throws Exception {
        // The TSA address is always read back through getTsaUrl, never built from a fixed port.
        servers = new StubServers(0);
        servers.start();
        // The shared signer is issued by the stub authority, whose certificate the trust checks
        // use as root.
        keystore = TestData.keystore(servers.getCertificateAuthority().issueSigner("CN=Stamped Signer,C=CH"));
    }

    @AfterAll
    static void stop() {
        servers.stop();
    }

    private static TimestampConfiguration tsa(String url) {
        TimestampConfiguration config = new TimestampConfiguration(url);
        // Each configuration gets a timeout of 2000, which bounds the wait on the unreachable DEAD
        // entry.
        config.setTimeout(2000);
        return config;
    }

    private static KeyStore roots(Certificate root) throws Exception {
        KeyStore roots = KeyStore.getInstance("PKCS12");
        // load(null, null) initialises an empty keystore, which KeyStore requires before any entry
        // is set.
        roots.load(null, null);
        roots.setCertificateEntry("root", root);
        return roots;
    }

    /**
     * Each signer gets a fresh one-page PDF and the given authorities in the order passed.
     */
    private static PdfSigner signer(SignerKeystore keystore, TimestampConfiguration... tsas) throws Exception {
        PdfSigner signer = new PdfSigner(keystore);
        signer.setInputFile(TestData.pdf(1, "Stamped"));
        signer.setTimestampingConfiguration(Arrays.asList(tsas));
        return signer;
    }

    @Test
    void stampsCmsWithTheFirstTsaThatAnswers() throws Exception {
        CMSSignedData cms = CmsSigner.sign(keystore, "data".getBytes(StandardCharsets.UTF_8));
        TSAClientSecurityTools client = new TSAClientSecurityTools(tsa(DEAD), tsa(servers.getTsaUrl()));
        // The first address cannot be reached, so the token must come from the second one; it is
        // added to the signature and extracted again below.
        CMSSignedData stamped = client.requestTimeStamp(cms);
        TimeStampToken token = TSAUtil.extractTimeStampToken(stamped);
        byte[] signature = stamped.getSignerInfos().getSigners().iterator().next().getSignature();
        // The token's message imprint is the SHA-1 hash of the signature value, which
        // generateHashForTsaRequest also computes from the CMS.
        assertArrayEquals(HashUtil.calcSHA1(signature), token.getTimeStampInfo().getMessageImprintDigest());
        assertArrayEquals(TSAUtil.generateHashForTsaRequest(cms), token.getTimeStampInfo().getMessageImprintDigest());
        TimestampInfo info = TimestampVerification.getTimestampInfo(token, signature,
                roots(servers.getCertificateAuthority().getCertificate()));
        assertTrue(info.isValid() && info.isTrusted());
        // a token with the authority's own certificate only is trusted through its root
        TimeStampToken alone = new TimeStampToken(CMSSignedData.replaceCertificatesAndCRLs(token.toCMSSignedData(),
                new CollectionStore<>(token.getCertificates().getMatches(token.getSID())), null, null));
        // Keeping only the certificates that match the token's signer ID leaves exactly one, the
        // authority's own, so trust must come from the root in the keystore.
        assertEquals(1, alone.getCertificates().getMatches(null).size());
        assertTrue(TimestampVerification.getTimestampInfo(alone, signature,
                roots(servers.getCertificateAuthority().getCertificate())).isTrusted());

        // A CMS without a token is refused, as is a request whose only address is DEAD.
        assertThrows(TSAClientSecurityToolsException.class, () -> TSAUtil.extractTimeStampToken(cms));
        assertThrows(TSAClientSecurityToolsException.class,
                () -> new TSAClientSecurityTools(DEAD).requestTimeStampToken(HashUtil.calcSHA1(signature)));

        StubServers withAccount = new StubServers(0);
        // This second server demands the account set here, so a request without it fails and one
        // configured with the same account and password gets a token; finally stops the server
        // even when an assertion fails.
        withAccount.setTsaAccount("stamper", "secret");
        withAccount.start();
        try {
            assertThrows(TSAClientSecurityToolsException.class, () -> new TSAClientSecurityTools(withAccount.getTsaUrl())
                    .requestTimeStampToken(HashUtil.calcSHA1(signature)));
            TimestampConfiguration account = tsa(withAccount.getTsaUrl());
            account.setTimeStampingAuthorityAccount("stamper");
            account.setTimeStampingAuthorityPassword("secret");
            assertNotNull(new TSAClientSecurityTools(account).requestTimeStampToken(HashUtil.calcSHA1(signature)));
        } finally {
            withAccount.stop();
        }
    }

    @Test
    void timestampsPdfSignaturesAndVerifiesTheirTokens() throws Exception {
        // DEAD comes first again, and signing must still produce a time-stamped signature from the
        // second address.
        PdfSigner signer = signer(keystore, tsa(DEAD), tsa(servers.getTsaUrl()));
        byte[] signed = signer.sign(false, true);
        AcroFields fields = new PdfReader(signed).getAcroFields();
        PdfPKCS7 pkcs7 = fields.verifySignature(signer.getSignatureName());
        assertTrue(pkcs7.verify());
        // verifyTimestampImprint checks that the embedded token covers this signature.
        assertTrue(pkcs7.verifyTimestampImprint());
        // the signer's OCSP answer: good
        assertEquals(pkcs7.getSigningCertificate().getSerialNumber(),
                pkcs7.getOcsp().getResponses()[0].getCertID().getSerialNumber());
        // A null certificate status is how BouncyCastle encodes good; the response above must be
        // for the signing certificate's serial.
        assertNull(pkcs7.getOcsp().getResponses()[0].getCertStatus());

        // The same signature dictionary is checked against two root sets. Under the stub
        // authority's root the token is valid and trusted, while under TestData's root it is valid
        // but not trusted. Its time must lie within one minute of now.
        TimestampInfo trusted = TimestampVerification.getTimestampInfo(fields.getSignatureDictionary(signer.getSignatureName()),
                roots(servers.getCertificateAuthority().getCertificate()));
        assertTrue(trusted.isValid());
        assertTrue(trusted.isTrusted());
        assertTrue(Math.abs(trusted.getTimestamp().getTime() - System.currentTimeMillis()) < 60000);
        TimestampInfo untrusted = TimestampVerification.getTimestampInfo(fields.getSignatureDictionary(signer.getSignatureName()),
                roots(TestData.ca().getCertificate()));
        assertTrue(untrusted.isValid());
        assertFalse(untrusted.isTrusted());

        PdfSigner required = signer(keystore, tsa(DEAD));
        required.setRequireTsa(true);
        // With only DEAD and a required TSA, signing fails with PdfSignerException. Without the
        // requirement it signs without a token, and getTimestampInfo then returns null.
        assertThrows(PdfSignerException.class, required::sign);
        byte[] local = signer(keystore, tsa(DEAD)).sign();
        AcroFields localFields = new PdfReader(local).getAcroFields();
        String name = (String) localFields.getSignatureNames().get(0);
        assertNull(localFields.verifySignature(name).getTimeStampToken());
        assertNull(TimestampVerification.getTimestampInfo(localFields.getSignatureDictionary(name),
                roots(servers.getCertificateAuthority().getCertificate())));
    }

    @Test
    void embedsTheChainsRevocationDataForLtv() throws Exception {
        // A non-repudiation signer from the stub authority, valid from a minute ago for one day.
        // Signed this way, its revocation data comes as a CRL and not OCSP, as the null getOcsp
        // shows.
        Credentials crlOnly = servers.getCertificateAuthority().issue("CN=CRL Signer,C=CH",
                new KeyUsage(KeyUsage.nonRepudiation), null, new Date(System.currentTimeMillis() - 60000),
                new Date(System.currentTimeMillis() + 86400000L), false);
        PdfSigner ltvSigner = signer(TestData.keystore(crlOnly), tsa(servers.getTsaUrl()));
        byte[] ltv = ltvSigner.sign(true, true);
        AcroFields fields = new PdfReader(ltv).getAcroFields();
        PdfPKCS7 pkcs7 = fields.verifySignature(ltvSigner.getSignatureName());
        assertTrue(pkcs7.verify());
        assertNull(pkcs7.getOcsp());
        // the CRL travels in the signed attribute adbe-revocationInfoArchival: [0] the CRLs
        SignerInformation info = new CMSSignedData(fields.getSignatureDictionary(ltvSigner.getSignatureName())
                .getAsString(PdfName.CONTENTS).getOriginalBytes()).getSignerInfos().getSigners().iterator().next();
        // The raw Contents bytes are parsed as CMS, and the attribute's first value is a sequence
        // whose first element is tagged [0].
        ASN1Sequence archival = (ASN1Sequence) info.getSignedAttributes()
                .get(new ASN1ObjectIdentifier("1.2.840.113583.1.1.8")).getAttrValues().getObjectAt(0);
        // Exactly one CRL must be present, issued by the certificate that issued the signer and
        // not listing the signer's serial.
        ASN1Sequence crls = (ASN1Sequence) ((ASN1TaggedObject) archival.getObjectAt(0)).getObject();
        assertEquals(1, crls.size());
        X509CRLHolder crl = new X509CRLHolder(crls.getObjectAt(0).toASN1Primitive().getEncoded());
        assertEquals(crlOnly.getChain()[1].getSubjectX500Principal().getName(), new javax.security.auth.x500.X500Principal(
                crl.getIssuer().getEncoded()).getName());
        assertNull(crl.getRevokedCertificate(crlOnly.getCertificate().getSerialNumber()));

        // The shared signer, signed with the other flag combination, gets both an OCSP response
        // and a token.
        PdfSigner ocspSigner = signer(keystore, tsa(servers.getTsaUrl()));
        PdfPKCS7 withOcsp = new PdfReader(ocspSigner.sign(true, false)).getAcroFields()
                .verifySignature(ocspSigner.getSignatureName());
        assertNotNull(withOcsp.getOcsp());
        assertNotNull(withOcsp.getTimeStampToken());
    }

    @Test
    void signsXmlWithATimestampAfterARetry() throws Exception {
        XmlSignerXAdES signer = new XmlSignerXAdES(keystore);
        byte[] content = "<order>7</order>".getBytes(StandardCharsets.UTF_8);
        List<Certificate> roots = Collections.singletonList(servers.getCertificateAuthority().getCertificate());
        // With DEAD first and the stub authority second, the detached signature must still carry a
        // time-stamp, read back from the verification result within one minute of now.
        signer.setTSAUrls(Arrays.asList(DEAD, servers.getTsaUrl()));
        byte[] signature = signer.signDetached(new ByteArrayInputStream(content));
        // The authority's certificate is passed in both certificate lists, along with the signer's
        // own certificate.
        XAdESVerificationResult result = signer.verifySignature(new ByteArrayInputStream(signature),
                new ByteArrayInputStream(content), (java.security.cert.X509Certificate) keystore.getCertificateChain()[0],
                roots, roots);
        Date stamped = signer.getTsaSignatureTime(result);
        assertTrue(Math.abs(stamped.getTime() - System.currentTimeMillis()) < 60000);
        File file = TestData.write(dir, "order.xml", content);
        // The file variant signs order.xml, and its signature must also verify with a time-stamp.
        File fileSignature = TestData.write(dir, "order.sig.xml", signer.signDetached(file, true));
        assertNotNull(signer.getTsaSignatureTime(signer.verifySignature(fileSignature, file,
                (java.security.cert.X509Certificate) keystore.getCertificateChain()[0], roots, roots)));

        // With DEAD as the only address, signing fails with XAdES4jException.
        signer.setTSAUrls(Collections.singletonList(DEAD));
        assertThrows(XAdES4jException.class, () -> signer.signDetached(new ByteArrayInputStream(content)));
    }
}
