/*
 * Runs RestServiceClient against in-process stub servers that provide the validation API, a
 * certificate authority and a timestamp service. It covers each request kind: mandator lists,
 * several files in one request, single named signatures, a tree of checked signatures, detached
 * CMS data, and LTV signatures before and after revocation. It also covers basic authentication,
 * proxy authentication and a cipher-restricted TLS connection. One HTTP stub with a service user,
 * one client and one signed PDF are set up in start() and shared by the tests. The TLS and proxy
 * tests start their own servers and stop them in finally.
 */
package ch.admin.suis.client.core.service;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.admin.suis.client.core.common.PdfUtil;
import ch.admin.suis.client.core.service.to.FileReport;
import ch.admin.suis.client.core.service.to.FileRequest;
import ch.admin.suis.client.core.service.to.Mandator;
import ch.admin.suis.client.core.service.to.PdfEntry;
import ch.admin.suis.client.core.service.to.SignatureCoverageStatus;
import ch.admin.suis.client.core.service.to.StreamRequest;
import ch.admin.suis.client.core.service.to.UserRequest;
import ch.admin.suis.client.core.service.to.ValidStatus;
import ch.admin.suis.client.core.service.to.ValidationResponseV2;
import ch.admin.suis.security.tools.PdfSigner;
import ch.admin.suis.security.tools.TestData;
import ch.admin.suis.security.tools.keystore.SignerKeystore;
import ch.admin.suis.security.tools.pdf.PdfAttacher;
import ch.admin.suis.security.tools.pkcs7.CmsSigner;
import ch.admin.suis.security.tools.timestamp.TimestampConfiguration;
import ch.admin.suis.security.tools.util.HashUtil;
import ch.admin.suis.stubs.StubCertificateAuthority.Credentials;
import ch.admin.suis.stubs.StubServers;

import com.lowagie.text.pdf.PRStream;
import com.lowagie.text.pdf.PdfArray;
import com.lowagie.text.pdf.PdfDictionary;
import com.lowagie.text.pdf.PdfDate;
import com.lowagie.text.pdf.PdfName;
import com.lowagie.text.pdf.PdfPKCS7;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfSignature;
import com.lowagie.text.pdf.PdfSignatureAppearance;
import com.lowagie.text.pdf.PdfStamper;
import com.lowagie.text.pdf.PdfStream;
import com.lowagie.text.pdf.PdfString;
import com.sun.jersey.api.client.ClientHandlerException;
import com.sun.jersey.api.client.UniformInterfaceException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.Authenticator;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.apache.commons.io.IOUtils;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RestServiceClientTest {

    @TempDir
    static File dir;

    static StubServers servers;
    static RestServiceClient client;
    static SignerKeystore keystore;
    static byte[] signed;

    /**
     * Uses the keystore from start(), so the signer certificate comes from the stub CA.
     */
    static byte[] sign(byte[] pdf) throws Exception {
        PdfSigner signer = new PdfSigner(keystore);
        signer.setInputFile(pdf);
        signer.setSignatureVisible(false);
        return signer.sign();
    }

    /** A PDF signed with another digest than PdfSigner's, as other signing software may do. */
    static byte[] signWithDigest(byte[] pdf, String digest) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Opens a signature revision; '\0' keeps the input's PDF version.
        PdfSignatureAppearance appearance = PdfStamper.createSignature(new PdfReader(pdf), out, '\0').getSignatureAppearance();
        Calendar now = Calendar.getInstance();
        PdfSignature dictionary = new PdfSignature(PdfName.ADOBE_PPKLITE, PdfName.ADBE_PKCS7_DETACHED);
        dictionary.setDate(new PdfDate(now));
        appearance.setCryptoDictionary(dictionary);
        HashMap<PdfName, Integer> exclusions = new HashMap<>();
        // Reserves room for 8192 CMS bytes: each byte takes two hex digits, and the 2 extra are
        // the hex string's angle brackets.
        exclusions.put(PdfName.CONTENTS, 8192 * 2 + 2);
        appearance.preClose(exclusions);
        // The range stream covers everything except the reserved contents, and it is hashed with
        // the chosen digest instead of PdfSigner's.
        byte[] hash = MessageDigest.getInstance(digest).digest(IOUtils.toByteArray(appearance.getRangeStream()));
        PdfPKCS7 pkcs7 = new PdfPKCS7(keystore.getPrivateKey(), keystore.getCertificateChain(), null, digest, "BC", false);
        // The authenticated attributes embed the hash and the signing time. Feeding them to update
        // makes the signature cover the attributes rather than the raw hash.
        byte[] attributes = pkcs7.getAuthenticatedAttributeBytes(hash, now, null);
        pkcs7.update(attributes, 0, attributes.length);
        PdfDictionary contents = new PdfDictionary();
        // copyOf pads the encoded CMS with zero bytes up to the 8192 bytes reserved above.
        contents.put(PdfName.CONTENTS, new PdfString(Arrays.copyOf(pkcs7.getEncodedPKCS7(hash, now, null, null), 8192)).setHexWriting(true));
        appearance.close(contents);
        return out.toByteArray();
    }

    @BeforeAll
    static void start() throws Exception {
        // The base URL is read only after start(), since the port is given as 0.
        servers = new StubServers(0);
        servers.setServiceUser("client", "secret");
        servers.start();
        ServiceConfig config = new ServiceConfig(servers.getBaseUrl());
        // The same user and password the stub demands. requiresTheServiceUser shows that a client
        // without them gets 401.
        config.setBasicAuthUser("client");
        config.setBasicAuthPassword("secret");
        client = new RestServiceClient(config);
        // The signer is issued by the same stub CA whose certificate and CRL the other tests use.
        keystore = TestData.keystore(servers.getCertificateAuthority().issueSigner("CN=Service Signer,C=CH"));
        signed = sign(TestData.pdf(1, "Validate me"));
    }

    @AfterAll
    static void stop() {
        servers.stop();
    }

    @Test
    void listsTheMandatorsInTheRequestedLanguage() {
        // The descriptions come back in the requested language, here French.
        Mandator[] mandators = client.getAllMandators(Locale.FRENCH);
        assertEquals(2, mandators.length);
        assertEquals("demo", mandators[0].getName());
        assertEquals("Mandant de d\u00e9monstration", mandators[0].getDescription());
    }

    @Test
    void validatesFilesInOneRequest() throws Exception {
        File file = TestData.write(dir, "signed.pdf", signed);
        // true asks for a PDF report, which comes back as report.pdf with one page. The stream
        // call below passes false and null and gets no report.
        ValidationResponseV2 response = client.validateOneRequest(
                Collections.singletonList(new FileRequest(file, "demo")), true, "org", "user", "de", "report.pdf");
        assertNull(response.getError());
        FileReport report = response.getFileReports().get(0);
        assertEquals("signed.pdf", report.getDocumentName());
        assertEquals(SignatureCoverageStatus.COVERED, report.getSignatureCoverageStatus());
        assertEquals(ValidStatus.VALID, response.isValidSig());
        assertEquals(ValidStatus.VALID, response.isValidCert());
        // Without a timestamp, the timestamp status is INFO and revocation is UNSURE, while
        // signature, certificate and mandant are VALID.
        assertEquals(ValidStatus.INFO, response.isValidTimestamp());
        assertEquals(ValidStatus.UNSURE, response.isValidRevoc());
        assertEquals(ValidStatus.VALID, response.isValidMandant());
        assertEquals("report.pdf", response.getPdfOutputFileName());
        assertEquals(1, new PdfReader(response.getPdfReport()).getNumberOfPages());

        // An unknown mandant makes the overall result INVALID.
        ValidationResponseV2 unknownMandant = client.validateOneRequestS(Collections.singletonList(
                new StreamRequest(new ByteArrayInputStream(signed), "nobody", "signed.pdf")), false, "org", "user", "de", null);
        assertEquals(ValidStatus.INVALID, unknownMandant.isValid());
        assertNull(unknownMandant.getPdfReport());

        byte[] unsigned = TestData.pdf(1, "Unsigned");
        List<StreamRequest> none = Collections.singletonList(new StreamRequest(new ByteArrayInputStream(unsigned), "demo", "u.pdf"));
        // The default call throws IllegalArgumentException for an unsigned PDF. The overload with
        // the trailing false, true accepts it, and the service reports it as UNSIGNED.
        assertThrows(IllegalArgumentException.class, () -> client.validateOneRequestS(none, false, "org", "user", "de", null));
        ValidationResponseV2 processed = client.validateOneRequestS(Collections.singletonList(
                new StreamRequest(new ByteArrayInputStream(unsigned), "demo", "u.pdf")), false, "org", "user", "de", null, false, true);
        assertEquals(SignatureCoverageStatus.UNSIGNED, processed.getFileReports().get(0).getSignatureCoverageStatus());
    }

    @Test
    void decidesTheCoverageOfAFileChangedAfterItsLastSignature() throws Exception {
        // allowed: a DSS added to the catalog
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PdfReader reader = new PdfReader(signed);
        // Append mode (last argument true) writes an incremental update, so the signed bytes stay
        // as they were.
        PdfStamper stamper = new PdfStamper(reader, out, '\0', true);
        PdfDictionary dss = new PdfDictionary();
        dss.put(new PdfName("CRLs"), new PdfArray(stamper.getWriter()
                .addToBody(new PdfStream(servers.getCertificateAuthority().getCrl())).getIndirectReference()));
        // The DSS dictionary points to the stub CA's CRL, stored as an embedded stream.
        reader.getCatalog().put(new PdfName("DSS"), stamper.getWriter().addToBody(dss).getIndirectReference());
        stamper.setViewerPreferences(0);
        stamper.close();
        byte[] withDss = out.toByteArray();
        // not allowed: a page added
        byte[] withPage = new PdfAttacher().attachEmptyPage(new PdfReader(signed));

        // Both files go in one request, and the reports come back in request order: index 0 for
        // dss.pdf, 1 for page.pdf.
        ValidationResponseV2 response = client.validateOneRequestS(Arrays.asList(
                new StreamRequest(new ByteArrayInputStream(withDss), "demo", "dss.pdf"),
                new StreamRequest(new ByteArrayInputStream(withPage), "demo", "page.pdf")), false, "org", "user", "de", null);
        FileReport dssReport = response.getFileReports().get(0);
        // Both files count as modified after the last signature, but only the DSS update is
        // accepted and keeps the signature VALID.
        assertTrue(dssReport.isDocModifiedAfterLastSignature());
        assertEquals(SignatureCoverageStatus.MODIFIED_ACCEPTABLE, dssReport.getSignatureCoverageStatus());
        assertEquals(ValidStatus.VALID, dssReport.isValidSig());
        FileReport pageReport = response.getFileReports().get(1);
        assertEquals(SignatureCoverageStatus.MODIFIED_INVALID, pageReport.getSignatureCoverageStatus());
        assertEquals(ValidStatus.INVALID, pageReport.isValid());
    }

    @Test
    void validatesNamedAndCheckedSignaturesAndCms() throws Exception {
        // The name is read from the PDF's AcroFields, so the named call matches an existing
        // signature field.
        String name = (String) new PdfReader(signed).getAcroFields().getSignatureNames().get(0);
        ValidationResponseV2 one = client.validateOneSignature(signed, "demo", false, name, "doc.pdf", "org", "user", "de", null);
        assertEquals(ValidStatus.VALID, one.isValidSig());
        assertEquals(name, one.getFileReports().get(0).getSignatureReports().get(0).getSignatureName());
        // An unknown name does not throw. It comes back as an error text that contains the name.
        ValidationResponseV2 missing = client.validateOneSignature(signed, "demo", false, "Missing", "doc.pdf", "org", "user", "de", null);
        assertTrue(missing.getError().contains("Missing"));

        // A signed PDF inside a signed container gives two signatures, one on each level.
        byte[] outer = sign(new PdfAttacher().insertAttachment(new PdfReader(TestData.pdf(1, "Outer")), signed, "inner.pdf", ""));
        PdfEntry root = PdfUtil.listSignatures("outer.pdf", outer, true);
        // processNodes sets mandant demo on the checked signatures, and validateMultipleRequests
        // yields one response for each of the two signatures here.
        root.processNodes(root, "demo");
        List<ValidationResponseV2> responses = client.validateMultipleRequests(new UserRequest(root, null, "de"), true);
        assertEquals(2, responses.size());
        for (ValidationResponseV2 response : responses) {
            assertEquals(ValidStatus.VALID, response.isValidSig());
            assertTrue(response.getPdfOutputFileName().endsWith(".pdf"));
        }

        byte[] data = "cms content".getBytes(StandardCharsets.UTF_8);
        // Detached CMS over the data is checked against the SHA-256 of that data. The hash of
        // other bytes makes the signature INVALID.
        ValidationResponseV2 cms = client.validatePkcs7(CmsSigner.sign(keystore, data), HashUtil.calcSHA256(data), "demo");
        assertEquals(ValidStatus.VALID, cms.isValidSig());
        ValidationResponseV2 wrongHash = client.validatePkcs7(CmsSigner.sign(keystore, data), HashUtil.calcSHA256(signed), "demo");
        assertEquals(ValidStatus.INVALID, wrongHash.isValidSig());

        // writeReportV2 attaches each response's PDF report under its output file name, so both
        // attachments read back equal their reports byte for byte.
        File container = PdfUtil.writeReportV2(new File(dir, "container.pdf").getPath(), responses);
        PdfAttacher attacher = new PdfAttacher();
        Map<String, PRStream> reports = attacher.extractAttachments(new PdfReader(container.getPath()));
        assertEquals(2, reports.size());
        for (ValidationResponseV2 response : responses) {
            assertArrayEquals(response.getPdfReport(), attacher.readAttachment(reports.get(response.getPdfOutputFileName())));
        }
    }

    @Test
    void hashesTheSignedRangesWithTheSignaturesOwnDigest() throws Exception {
        // RIPEMD160 differs from PdfSigner's digest, so both validation calls must hash the signed
        // ranges with the digest named in the signature.
        byte[] ripemd = signWithDigest(TestData.pdf(1, "RIPEMD"), "RIPEMD160");
        String name = (String) new PdfReader(ripemd).getAcroFields().getSignatureNames().get(0);
        assertEquals(ValidStatus.VALID, client.validateOneSignature(ripemd, "demo", false, name, "r.pdf", "org", "user", "de", null).isValidSig());
        assertEquals(ValidStatus.VALID, client.validateOneRequestS(Collections.singletonList(
                new StreamRequest(new ByteArrayInputStream(ripemd), "demo", "r.pdf")), false, "org", "user", "de", null).isValidSig());
        // 160 bits in hex
        assertEquals(40, PdfUtil.listSignatures("r.pdf", ripemd, true).getChildren().get(0).getHash().length());
    }

    @Test
    void reportsTheTimestampAndTheRevocationOfLtvSignatures() throws Exception {
        // Non-repudiation key usage, valid from one minute ago until one day ahead (86400000 ms).
        Credentials crlOnly = servers.getCertificateAuthority().issue("CN=LTV Signer,C=CH",
                new KeyUsage(KeyUsage.nonRepudiation), null, new Date(System.currentTimeMillis() - 60000),
                new Date(System.currentTimeMillis() + 86400000L), false);
        PdfSigner signer = new PdfSigner(TestData.keystore(crlOnly));
        signer.setInputFile(TestData.pdf(1, "LTV"));
        // The timestamp comes from the stub's timestamp service, and the egov mandant is used for
        // these signatures.
        signer.setTimestampingConfiguration(new TimestampConfiguration(servers.getTsaUrl()));
        ValidationResponseV2 good = client.validateOneRequestS(Collections.singletonList(new StreamRequest(
                new ByteArrayInputStream(signer.sign(true, true)), "egov", "ltv.pdf")), false, "org", "user", "de", null);
        assertEquals(ValidStatus.VALID, good.isValid());
        assertEquals(ValidStatus.VALID, good.isValidTimestamp());
        assertEquals(ValidStatus.VALID, good.isValidRevoc());

        // Revoking the certificate at the stub CA turns the revocation result and the overall
        // result of a freshly signed copy to INVALID.
        servers.getCertificateAuthority().revoke(crlOnly.getCertificate().getSerialNumber());
        ValidationResponseV2 revoked = client.validateOneRequestS(Collections.singletonList(new StreamRequest(
                new ByteArrayInputStream(signer.sign(true, true)), "egov", "ltv.pdf")), false, "org", "user", "de", null);
        assertEquals(ValidStatus.INVALID, revoked.isValidRevoc());
        assertEquals(ValidStatus.INVALID, revoked.isValid());
    }

    @Test
    void requiresTheServiceUser() {
        // Built from the URL alone, so no basic authentication is sent, and the 401 answer
        // surfaces as UniformInterfaceException.
        RestServiceClient anonymous = new RestServiceClient(servers.getBaseUrl());
        UniformInterfaceException refused = assertThrows(UniformInterfaceException.class,
                () -> anonymous.getAllMandators(Locale.GERMAN));
        assertEquals(401, refused.getResponse().getStatus());
        assertNotNull(client.getAllMandators(Locale.GERMAN));
    }

    @Test
    void connectsWithTheConfiguredCiphersOnly() throws Exception {
        StubServers https = new StubServers(0);
        // The HTTPS stub accepts this one suite only.
        https.setHttps("TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256");
        https.start();
        try {
            KeyStore trust = KeyStore.getInstance("PKCS12");
            trust.load(null, null);
            trust.setCertificateEntry("root", https.getCertificateAuthority().getCertificate());
            TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagers.init(trust);
            // Trust is limited to the stub CA's root and the protocol is fixed at TLS 1.2, so only
            // the configured suite list decides whether the handshake succeeds.
            SSLContext context = SSLContext.getInstance("TLSv1.2");
            context.init(null, trustManagers.getTrustManagers(), null);
            ServiceConfig config = new ServiceConfig(https.getBaseUrl());
            config.setSslContext(context);
            config.setEnabledCiphers(new String[] { "TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256" });
            assertEquals(2, new RestServiceClient(config).getAllMandators(Locale.ITALIAN).length);
            // With only a suite the server does not offer, the handshake fails, and Jersey wraps
            // that failure in ClientHandlerException.
            config.setEnabledCiphers(new String[] { "TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384" });
            assertThrows(ClientHandlerException.class, () -> new RestServiceClient(config).getAllMandators(Locale.ITALIAN));
        } finally {
            https.stop();
        }
    }

    @Test
    void authenticatesAtTheProxyAndDumpsTheRequest() throws Exception {
        StubServers proxied = new StubServers(0);
        proxied.setProxyUser("proxy", "pass");
        proxied.start();
        String port = String.valueOf(new java.net.URL(proxied.getBaseUrl()).getPort());
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", port);
        System.setProperty("http.nonProxyHosts", "");
        PrintStream out = System.out;
        ByteArrayOutputStream dump = new ByteArrayOutputStream();
        try {
            // the stand-in is the proxy for itself and asks for the proxy user
            ServiceConfig config = new ServiceConfig("http://127.0.0.1:" + port);
            // Without proxy credentials the refusal surfaces as UniformInterfaceException.
            assertThrows(UniformInterfaceException.class, () -> new RestServiceClient(config).getAllMandators(Locale.GERMAN));
            config.setUseProxyAuthentication(true);
            config.setProxyUser("proxy");
            config.setProxyPass("pass");
            config.setDumpRequestResponse(true);
            // System.out is swapped only after the first, refused call, so the dump holds the
            // authenticated exchange.
            System.setOut(new PrintStream(dump, true));
            assertEquals(2, new RestServiceClient(config).getAllMandators(Locale.GERMAN).length);
            // The refused call and the authenticated one both pass the proxy, so at least two
            // requests are counted.
            assertTrue(proxied.getProxiedRequests() >= 2);
            // a server asking for a login gets no proxy credentials
            assertNull(Authenticator.requestPasswordAuthentication("127.0.0.1", null, Integer.parseInt(port), "http",
                    "service", "basic", null, Authenticator.RequestorType.SERVER));
        } finally {
            System.setOut(out);
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
            System.clearProperty("http.nonProxyHosts");
            // Resetting the default Authenticator drops the proxy credentials set up during the
            // test, so later tests do not send them.
            Authenticator.setDefault(null);
            proxied.stop();
        }
        // Locale.GERMAN shows up as language=de in the dumped request line, and the German
        // mandator description shows up in the dumped response body.
        assertTrue(dump.toString().contains("GET http://127.0.0.1:" + port + "/service/getMandators?language=de"));
        assertTrue(dump.toString().contains("Demo-Mandant"));
    }
}
