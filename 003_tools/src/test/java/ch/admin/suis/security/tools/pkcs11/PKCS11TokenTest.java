/*
 * Builds a fresh SoftHSM2 token once for the class, stores an authentication key and the signer's
 * key on it through PKCS11Token, and then checks signing, PIN errors, keystore setup from XML and
 * the provider settings against it. makeToken must run first. It wipes the token directory,
 * rewrites the SoftHSM2 configuration, initialises the token and finds its slot. The static fields
 * slot and signer then carry into every test. A test that opens a PKCS11Token keeps it in token so
 * that teardown logs it out afterwards.
 */
package ch.admin.suis.security.tools.pkcs11;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.admin.suis.security.tools.PdfSigner;
import ch.admin.suis.security.tools.TestData;
import ch.admin.suis.security.tools.keystore.PINInvalidException;
import ch.admin.suis.security.tools.keystore.PINWrongException;
import ch.admin.suis.security.tools.keystore.SignerKeystore;
import ch.admin.suis.security.tools.keystore.SignerKeystoreBuilder;
import ch.admin.suis.security.tools.keystore.SignerKeystorePKCS11;
import ch.admin.suis.stubs.StubCertificateAuthority.Credentials;

import com.lowagie.text.pdf.AcroFields;
import com.lowagie.text.pdf.PdfReader;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.AuthProvider;
import java.security.Security;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;


import org.bouncycastle.asn1.x509.KeyUsage;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs against a SoftHSM2 token made under target/softhsm (surefire points SOFTHSM2_CONF there).
 */
class PKCS11TokenTest {

    static final String LIBRARY = "/usr/lib/softhsm/libsofthsm2.so";
    static final String PIN = "1234";

    @TempDir
    static File dir;

    static int slot;
    static Credentials signer;
    private PKCS11Token token;

    private static void run(String... command) throws Exception {
        Process process = new ProcessBuilder(command).inheritIO().start();
        // The exit code must be 0, with the joined command line as the failure message; inheritIO
        // shows the tool's own output in the test log.
        assertEquals(0, process.waitFor(), String.join(" ", command));
    }

    @BeforeAll
    static void makeToken() throws Exception {
        // The parent of the configuration file serves as the SoftHSM2 home, and tokens are kept in
        // its tokens subdirectory.
        File home = new File(System.getenv("SOFTHSM2_CONF")).getParentFile();
        File tokens = new File(home, "tokens");
        if (tokens.exists()) {
            try (java.util.stream.Stream<java.nio.file.Path> files = Files.walk(tokens.toPath())) {
                // Reverse order visits children before their directories, so each directory is
                // already empty when it is deleted; no token from an earlier run is left.
                files.sorted(java.util.Comparator.reverseOrder()).map(java.nio.file.Path::toFile).forEach(File::delete);
            }
        }
        tokens.mkdirs();
        // The configuration is overwritten to point SoftHSM2 at that directory with the file
        // object store.
        Files.write(new File(System.getenv("SOFTHSM2_CONF")).toPath(),
                ("directories.tokendir = " + tokens.getAbsolutePath() + "\nobjectstore.backend = file\n")
                        .getBytes(StandardCharsets.UTF_8));
        // With --free the token takes a free slot, so its slot number is known only after the
        // search below.
        run("softhsm2-util", "--init-token", "--free", "--label", "Test Token", "--pin", PIN, "--so-pin", "5678");

        List<PKCS11TokenSearch.Token> found = PKCS11TokenSearch.listActiveTokens(Collections.singletonList(LIBRARY));
        // The token is found by its label; get() fails the setup if no active token carries that
        // label.
        PKCS11TokenSearch.Token testToken = found.stream().filter(t -> "Test Token".equals(t.getName())).findFirst().get();
        assertEquals(LIBRARY, testToken.getLibrary());
        slot = testToken.getSlot();

        // an authentication key and the signer's non-repudiation key, each with its chain
        signer = TestData.signer();
        // A second key with only digitalSignature usage, valid from a minute ago for one day, is
        // stored beside the signer's key so that the keystore must choose between them.
        Credentials authentication = TestData.ca().issue("CN=Test Authentication,C=CH",
                new KeyUsage(KeyUsage.digitalSignature), null, new Date(System.currentTimeMillis() - 60000),
                new Date(System.currentTimeMillis() + 86400000L), false);
        PKCS11Token setup = new PKCS11Token(LIBRARY, slot, PKCS11Token.getTextPinCallback(PIN));
        // The constructor has already authenticated with the PIN, since a wrong PIN fails there as
        // the PIN test shows, so the entries are stored with a null key password.
        setup.getKeystore().setKeyEntry("authentication", authentication.getPrivateKey(), null, authentication.getChain());
        setup.getKeystore().setKeyEntry("signer", signer.getPrivateKey(), null, signer.getChain());
        // Logging out ends the setup login, so each test starts with its own.
        logout(setup);
    }

    /** The token stays logged in for the whole process until logged out. */
    private static void logout(PKCS11Token token) throws Exception {
        ((AuthProvider) token.getKeystore().getProvider()).logout();
        // After teardown the provider is no longer registered in Security, as the signing test
        // checks.
        token.teardown();
    }

    @AfterEach
    void teardown() throws Exception {
        // token stays null for a test that opens none or has already logged out itself, so no
        // second logout happens.
        if (token != null) {
            logout(token);
        }
    }

    @Test
    void signsAPdfWithTheNonRepudiationKeyOfTheToken() throws Exception {
        token = new PKCS11Token(LIBRARY, slot, PKCS11Token.getTextPinCallback(PIN));
        // Of the two keys on the token, the keystore must pick the signer's entry, shown by its
        // leaf certificate and its chain of two.
        SignerKeystore keystore = token.loadSignerKeystore(Locale.ENGLISH);
        assertTrue(keystore instanceof SignerKeystorePKCS11);
        assertEquals(signer.getCertificate(), keystore.getCertificateChain()[0]);
        assertEquals(2, keystore.getCertificateChain().length);
        assertTrue(keystore.getProvider().getName().startsWith("SunPKCS11"));

        PdfSigner pdfSigner = new PdfSigner(keystore);
        pdfSigner.setInputFile(TestData.pdf(1, "Token"));
        // The signed bytes are read back, and the named signature must verify and report the
        // token's signer certificate.
        AcroFields fields = new PdfReader(pdfSigner.sign()).getAcroFields();
        assertTrue(fields.verifySignature(pdfSigner.getSignatureName()).verify());
        assertEquals(signer.getCertificate(), fields.verifySignature(pdfSigner.getSignatureName()).getSigningCertificate());

        // The provider stays registered under its name while logged in and is gone after logout;
        // token is then cleared so teardown does not log out again.
        String name = keystore.getProvider().getName();
        assertNotNull(Security.getProvider(name));
        logout(token);
        token = null;
        assertNull(Security.getProvider(name));
    }

    @Test
    void wrongPinAndCancelledDialogAreTold() {
        // PIN 9999 gives PINWrongException, while a callback that fails with CKR_FUNCTION_CANCELED
        // is reported as PINInvalidException, whose message mentions the cancel.
        assertThrows(PINWrongException.class, () -> new PKCS11Token(LIBRARY, slot, PKCS11Token.getTextPinCallback("9999")));
        PINInvalidException cancelled = assertThrows(PINInvalidException.class, () -> new PKCS11Token(LIBRARY, slot,
                callbacks -> {
                    throw new IOException("CKR_FUNCTION_CANCELED");
                }));
        assertTrue(cancelled.getMessage().contains("cancel"));
    }

    @Test
    void buildsTheTokenKeystoreFromXml() throws Exception {
        // The XML gives type P11, the PIN, the alias, the library and the slot found in setup;
        // fromFile returns a list, and its first entry is used.
        File xml = TestData.write(dir, "p11.xml", ("<config><keystore><type>P11</type><keystore_pw>" + PIN + "</keystore_pw>"
                + "<certificate_alias>signer</certificate_alias><p11_library>" + LIBRARY + "</p11_library>"
                + "<p11_slot>" + slot + "</p11_slot></keystore></config>").getBytes(StandardCharsets.UTF_8));
        SignerKeystore keystore = SignerKeystoreBuilder.fromFile(xml, null).get(0);
        assertArrayEquals(signer.getChain(), keystore.getCertificateChain());
        ((AuthProvider) keystore.getProvider()).logout();
        Security.removeProvider(keystore.getProvider().getName());
    }

    @Test
    void buildsTheProviderSettings() {
        // A real slot adds a slot line and DEFAULT_SLOT leaves it out. fixConfigPath wraps the
        // path in quotes and doubles each backslash, as for the Windows path here. A library that
        // cannot be loaded yields an empty token list rather than an exception.
        assertEquals("name = SmartCard\nlibrary = /lib/p11.so\nslot = 3", SunPKCS11Factory.buildSettingsString("/lib/p11.so", 3));
        assertEquals("name = SmartCard\nlibrary = /lib/p11.so",
                SunPKCS11Factory.buildSettingsString("/lib/p11.so", SunPKCS11Factory.DEFAULT_SLOT));
        assertEquals("\"C:\\\\Program Files (x86)\\\\p11.dll\"", SunPKCS11Factory.fixConfigPath("C:\\Program Files (x86)\\p11.dll"));
        assertTrue(PKCS11TokenSearch.listActiveTokens(Collections.singletonList("/no/such/library.so")).isEmpty());
    }
}
