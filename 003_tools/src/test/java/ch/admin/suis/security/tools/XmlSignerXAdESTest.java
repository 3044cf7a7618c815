/*
 * Signs a small XML document as a detached XAdES signature and verifies it against the test
 * signer's certificate, with the test CA as the only trusted root and no timestamp authority
 * certificates. The file form is run once for each value of the anonymous flag, then the stream
 * form is tried. The test also checks that changed content is rejected and that the recorded
 * digest can be extracted.
 */
package ch.admin.suis.security.tools;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import xades4j.XAdES4jException;
import xades4j.verification.XAdESVerificationResult;

class XmlSignerXAdESTest {

    @TempDir
    File dir;

    @Test
    void signsAndVerifiesDetachedFilesAndStreams() throws Exception {
        byte[] content = "<order>42</order>".getBytes(StandardCharsets.UTF_8);
        File data = TestData.write(dir, "order.xml", content);
        XmlSignerXAdES signer = new XmlSignerXAdES(TestData.keystore(TestData.signer()));
        // The CA certificate is the only trust anchor, and the empty TSA list means no timestamp
        // is expected.
        List<Certificate> roots = Collections.<Certificate>singletonList(TestData.ca().getCertificate());
        List<Certificate> noTsa = Collections.emptyList();

        for (boolean anonymous : new boolean[] { false, true }) {
            File signature = TestData.write(dir, "order" + anonymous + ".sig.xml", signer.signDetached(data, anonymous));
            XAdESVerificationResult result = signer.verifySignature(signature, data, TestData.signer().getCertificate(),
                    roots, noTsa);
            // The signing time comes from the signature itself; with no timestamp, the TSA time is
            // null.
            Date signed = signer.getSignatureTime(result);
            assertNotNull(signed);
            assertNull(signer.getTsaSignatureTime(result));
            // For either anonymous setting, extractDigest returns the SHA-256 digest of the signed
            // content as recorded in the signature.
            assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(content),
                    signer.extractDigest(new java.io.FileInputStream(signature)));
        }

        byte[] streamSignature = signer.signDetached(new ByteArrayInputStream(content));
        XAdESVerificationResult result = signer.verifySignature(new ByteArrayInputStream(streamSignature),
                new ByteArrayInputStream(content), TestData.signer().getCertificate(), roots, noTsa);
        assertEquals(TestData.signer().getCertificate(), result.getValidationCertificate());
        // Changing 42 to 43 alters the digest, so verifying it throws.
        assertThrows(XAdES4jException.class, () -> signer.verifySignature(new ByteArrayInputStream(streamSignature),
                new ByteArrayInputStream("<order>43</order>".getBytes(StandardCharsets.UTF_8)),
                TestData.signer().getCertificate(), roots, noTsa));
        // Input that is not XML gives null instead of an exception.
        assertNull(signer.extractDigest(new ByteArrayInputStream("not xml".getBytes(StandardCharsets.UTF_8))));
    }
}
