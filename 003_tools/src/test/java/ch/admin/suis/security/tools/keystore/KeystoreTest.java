/*
 * Builds signer key stores from XML configurations, picks a working store from a list, and reads
 * the JCAPI store from a directory set by a system property. Each result's chain, private key and
 * provider are compared with TestData's signer. The config helper writes keystores.xml into the
 * per-test directory, and entry builds one keystore element from a type, a password and
 * type-specific elements. Some stores are also used to sign a PDF through signsAPdf, which
 * exercises the provider as well as the key material.
 */
package ch.admin.suis.security.tools.keystore;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.admin.suis.security.tools.PdfSigner;
import ch.admin.suis.security.tools.TestData;
import ch.admin.suis.stubs.StubCertificateAuthority.Credentials;

import com.lowagie.text.pdf.AcroFields;
import com.lowagie.text.pdf.PdfReader;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.cert.Certificate;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class KeystoreTest {

    @TempDir
    File dir;

    /**
     * Every call writes the same file name, so a later config replaces the earlier one.
     */
    private File config(String entries) throws Exception {
        return TestData.write(dir, "keystores.xml", ("<config>" + entries + "</config>").getBytes(StandardCharsets.UTF_8));
    }

    /** Signs a PDF through the key store's provider and verifies the signature. */
    private static void signsAPdf(SignerKeystore store) throws Exception {
        PdfSigner signer = new PdfSigner(store);
        signer.setInputFile(TestData.pdf(1, "Signed through " + store.getProvider().getName()));
        AcroFields fields = new PdfReader(signer.sign()).getAcroFields();
        assertTrue(fields.verifySignature(signer.getSignatureName()).verify());
    }

    /**
     * The alias is always TestData's; extra carries the type-specific elements, such as the key
     * store path.
     */
    private static String entry(String type, String password, String extra) {
        return "<keystore><type>" + type + "</type><keystore_pw>" + password + "</keystore_pw>" + extra
                + "<certificate_alias>" + TestData.ALIAS + "</certificate_alias></keystore>";
    }

    @Test
    void buildsPkcs12AndHsmKeystoresFromXml() throws Exception {
        File p12 = TestData.p12(dir, TestData.signer());
        File jap = TestData.japConfig(dir, p12);
        // The jap entry's password is marked Encrypted; the decoder passed to fromFile strips the
        // prefix to recover the plain password.
        File xml = config(entry("P12", TestData.PASSWORD, "<keystore>" + p12.getName() + "</keystore>")
                + entry("jap", "encrypted:" + TestData.PASSWORD, "<keystore_pw_format>Encrypted</keystore_pw_format>"
                        + "<jap11config>" + jap.getName() + "</jap11config>"));
        List<SignerKeystore> stores = SignerKeystoreBuilder.fromFile(xml, input -> input.substring("encrypted:".length()));

        assertEquals(2, stores.size());
        assertTrue(stores.get(0) instanceof SignerKeystorePKCS12);
        assertTrue(stores.get(1) instanceof SignerKeystoreJAP11);
        // The HSM store reports a provider named PKCS11.
        assertEquals("PKCS11", stores.get(1).getProvider().getName());
        for (SignerKeystore store : stores) {
            assertArrayEquals(TestData.signer().getChain(), store.getCertificateChain());
            assertEquals(TestData.signer().getPrivateKey(), store.getPrivateKey());
            KeystoreUtil.checkKeystore(store);
        }
        // Only the HSM store signs here; PdfSignerTest covers signing with a PKCS#12 store.
        signsAPdf(stores.get(1));

        // Without a decoder, the same XML with its Encrypted entry fails to build.
        assertThrows(IllegalArgumentException.class, () -> SignerKeystoreBuilder.fromFile(xml, null));
        File unsupported = config(entry("JKS", "x", ""));
        // An unsupported type fails, and the message names it.
        assertTrue(assertThrows(IllegalArgumentException.class, () -> SignerKeystoreBuilder.fromFile(unsupported, null))
                .getMessage().contains("JKS"));
        // an absolute path stays as it is
        File absolute = config(entry("P12", TestData.PASSWORD, "<keystore>" + p12.getAbsolutePath() + "</keystore>"));
        // The absolute path loads, and no decoder is needed because this entry's password is
        // plain.
        assertArrayEquals(TestData.signer().getChain(), SignerKeystoreBuilder.fromFile(absolute, null).get(0).getCertificateChain());
    }

    @Test
    void selectsTheFirstWorkingKeystore() throws Exception {
        SignerKeystore working = TestData.keystore(TestData.signer());
        // Same key and provider as the working store but an empty chain, so only the chain check
        // can reject it.
        SignerKeystore noChain = new SignerKeystore() {
            public PrivateKey getPrivateKey() {
                return working.getPrivateKey();
            }

            public Certificate[] getCertificateChain() {
                return new Certificate[0];
            }

            public Provider getProvider() {
                return working.getProvider();
            }
        };
        // The first store fails and the next one is returned as the very same instance.
        assertSame(working, KeystoreUtil.selectWorkingKeystore(Arrays.asList(noChain, working)));
        // With no other store to fall back on, the chain failure's message is what surfaces.
        assertEquals("Certificatechain contains no certificates", assertThrows(SignerKeyStoreException.class,
                () -> KeystoreUtil.selectWorkingKeystore(Collections.singletonList(noChain))).getMessage());
        // An empty list is rejected with a message that mentions it is empty.
        assertTrue(assertThrows(SignerKeyStoreException.class,
                () -> KeystoreUtil.selectWorkingKeystore(Collections.<SignerKeystore>emptyList())).getMessage()
                .contains("empty"));
    }

    @Test
    void readsTheWindowsStoreAndRebuildsALoneCertificatesChain() throws Exception {
        Credentials signer = TestData.signer();
        // Stores only the end certificate, under an empty password, as My.p12.
        KeyStore my = KeyStore.getInstance("PKCS12", new BouncyCastleProvider());
        my.load(null, null);
        my.setKeyEntry(TestData.ALIAS, signer.getPrivateKey(), new char[0], new Certificate[] { signer.getCertificate() });
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(new File(dir, "My.p12"))) {
            my.store(out, new char[0]);
        }
        // Points the JCAPI store at the temporary directory; the property stays set for the rest
        // of the JVM.
        System.setProperty("jcapi.store.dir", dir.getAbsolutePath());

        SignerKeystoreJCAPI store = new SignerKeystoreJCAPI(TestData.ALIAS);
        assertEquals("JCAPI", store.getProvider().getName());
        assertEquals(signer.getPrivateKey(), store.getPrivateKey());
        // no built-in CA certificate is shipped, so the chain holds the certificate alone
        assertArrayEquals(new Certificate[] { signer.getCertificate() }, store.getCertificateChain());
        signsAPdf(store);
    }
}
