/*
 * Checks the certificate helpers on a two-certificate chain from TestData, a signer certificate
 * and the test root CA that issued it. Chains are sorted and read back from a CMS signature made
 * by CmsSignerB, certificates are described by subject, serial and fingerprint, and chains and CMS
 * data are converted between PEM and DER, with each round trip checked.
 */
package ch.admin.suis.security.tools.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.admin.suis.security.tools.TestData;
import ch.admin.suis.security.tools.pkcs7.CmsSignerB;

import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.util.encoders.Hex;
import org.junit.jupiter.api.Test;

class CertificateUtilsTest {

    @Test
    void sortsChainsAndReadsThemFromCms() throws Exception {
        X509Certificate leaf = TestData.signer().getCertificate();
        X509Certificate root = TestData.ca().getCertificate();
        // The input is given root first and wrapped in a new ArrayList, so the list can be changed
        // in place, which the fixed-size list from Arrays.asList would refuse. The result must be
        // leaf then root.
        assertEquals(Arrays.asList(leaf, root),
                CertificateChainUtil.sortCertChain(new ArrayList<>(Arrays.asList(root, leaf))));
        assertEquals(leaf, CertificateChainUtil.getLeaveCert(new ArrayList<>(Arrays.asList(root, leaf))));
        // A lone leaf, with its issuing root absent, must be rejected with
        // CertificateChainException.
        assertThrows(CertificateChainException.class,
                () -> CertificateChainUtil.sortCertChain(new ArrayList<>(Arrays.asList(leaf))));

        // The encoded CMS must carry both chain certificates: read back, they come out sorted leaf
        // first, and unsorted there are two.
        byte[] cms = CmsSignerB.sign(TestData.keystore(TestData.signer()), "data", false).getEncoded();
        assertEquals(Arrays.asList(leaf, root),
                CertificateChainUtil.getAllCertificates(CmsSignerB.convert(cms)));
        assertEquals(2, CertificateChainUtil.getAllCertificatesUnsorted(cms).size());
        // the store ships no CA certificate, so a chain stops at the certificate itself
        assertArrayEquals(new X509Certificate[] { leaf }, new CertificateStore().buildChain(leaf));
    }

    @Test
    void describesCertificates() throws Exception {
        X509Certificate leaf = TestData.signer().getCertificate();
        X509Certificate root = TestData.ca().getCertificate();
        assertEquals("Test Signer", CertificateInfo.extractSubject(leaf, BCStyle.CN));
        assertEquals("Tester", CertificateInfo.extractSubject(leaf, BCStyle.T));
        // An attribute absent from the subject, here O, comes back as an empty string.
        assertEquals("", CertificateInfo.extractSubject(leaf, BCStyle.O));
        // The string form matches attribute names regardless of case, so "cn" still finds CN.
        assertEquals("Test Signer", CertificateInfo.extractSubject("CN=Test Signer,C=CH", "cn"));
        assertEquals("CH", CertificateInfo.extractSubject("CN=Test Signer,C=CH", "C"));
        String serial = leaf.getSerialNumber().toString(16);
        assertEquals(serial, CertificateInfo.getSerialNumber(leaf));
        // Each entry is the common name, a slash and the hex serial, and entries are joined by a
        // newline and two spaces.
        assertEquals("Test Signer/" + serial + "\n  Test Root CA/" + CertificateInfo.getSerialNumber(root),
                CertificateInfo.certChainToString(new X509Certificate[] { leaf, root }));
        // The SHA-1 fingerprint is the lower-case hex digest of the DER encoding.
        String sha1 = Hex.toHexString(MessageDigest.getInstance("SHA-1").digest(leaf.getEncoded()));
        Map<String, String> info = CertificateInfo.getInfo(leaf);
        assertEquals(sha1, info.get("Fingerprint (SHA-1)"));
        assertEquals(serial, info.get("Serial"));
    }

    @Test
    void convertsBetweenPemAndDer() throws Exception {
        X509Certificate leaf = TestData.signer().getCertificate();
        X509Certificate root = TestData.ca().getCertificate();
        String pem = PkcsUtil.convertPemX509(new X509Certificate[] { leaf, root });
        assertTrue(pem.startsWith(PkcsUtil.BEGIN_CERT + "\n"));
        // No line may exceed LINE_LENGTH, so the base64 body must be wrapped.
        for (String line : pem.split("\n")) {
            assertTrue(line.length() <= PkcsUtil.LINE_LENGTH);
        }
        // From PEM holding both certificates, loading yields the first one, the leaf.
        assertEquals(leaf, CertificateUtil.loadCertificate(pem));
        List<X509Certificate> converted = CertificateUtil.convert(new X509Certificate[] { leaf, root });
        assertEquals(Arrays.asList(leaf, root), converted);

        byte[] cms = CmsSignerB.sign(TestData.keystore(TestData.signer()), "data", false).getEncoded();
        String pkcs7 = PkcsUtil.convertDerToPemPkcs7(cms);
        assertTrue(pkcs7.endsWith(PkcsUtil.END_PKCS7));
        // Decoding the PEM back must restore the CMS bytes exactly.
        assertArrayEquals(cms, PkcsUtil.convertPemPkcs7ToDer(pkcs7));
        assertThrows(Exception.class, () -> CertificateUtil.loadCertificate("no certificate"));
    }
}
