/*
 * Encrypts a short secret with RSAEncryptor for keys taken from a PKCS#12 file, a PEM certificate
 * or an HSM configuration, and decrypts it with RSADecryptor using the matching private key. The
 * PEM case shows that the certificate alone is enough to encrypt for the key held in the PKCS#12
 * file. Input too long to encrypt and input that is not ciphertext must raise the tools' own
 * exceptions.
 */
package ch.admin.suis.security.tools.rsa;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import ch.admin.suis.security.tools.TestData;
import ch.admin.suis.security.tools.keystore.DecryptorKeystoreHSM;
import ch.admin.suis.security.tools.keystore.DecryptorKeystorePKCS12;
import ch.admin.suis.security.tools.keystore.EncryptorKeystoreHSM;
import ch.admin.suis.security.tools.keystore.EncryptorKeystorePEM;
import ch.admin.suis.security.tools.keystore.EncryptorKeystorePKCS12;
import ch.admin.suis.security.tools.util.PkcsUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RsaTest {

    private static final byte[] SECRET = "a short secret".getBytes(StandardCharsets.UTF_8);

    @TempDir
    File dir;

    @Test
    void encryptsForAPkcs12OrPemKeyAndDecryptsWithThePkcs12() throws Exception {
        // The PKCS#12 file holds the test signer's key under TestData.ALIAS, protected by
        // TestData.PASSWORD.
        String p12 = TestData.p12(dir, TestData.signer()).getAbsolutePath();
        char[] password = TestData.PASSWORD.toCharArray();
        byte[] encrypted = RSAEncryptor.INSTANCE.encrypt(new EncryptorKeystorePKCS12(p12, password), SECRET);
        // The ciphertext must differ from the plaintext.
        assertFalse(Arrays.equals(SECRET, encrypted));
        DecryptorKeystorePKCS12 decryptor = new DecryptorKeystorePKCS12(p12, password, TestData.ALIAS);
        assertArrayEquals(SECRET, RSADecryptor.INSTANCE.decrypt(decryptor, encrypted));

        // The signer's certificate as PEM text carries the public half of the same key pair, so
        // the PKCS#12 decryptor can open this ciphertext.
        byte[] pem = PkcsUtil.convertDerToPemX509(TestData.signer().getCertificate().getEncoded())
                .getBytes(StandardCharsets.US_ASCII);
        byte[] forPem = RSAEncryptor.INSTANCE.encrypt(new EncryptorKeystorePEM(pem), SECRET);
        assertArrayEquals(SECRET, RSADecryptor.INSTANCE.decrypt(decryptor, forPem));

        // 2048 bit: at most 256 - 11 bytes
        EncryptorException tooLong = assertThrows(EncryptorException.class,
                () -> RSAEncryptor.INSTANCE.encrypt(new EncryptorKeystorePEM(pem), new byte[246]));
        // 246 bytes is one more than the 245 allowed, and the thrown EncryptorException wraps
        // another EncryptorException as its cause.
        assertEquals(EncryptorException.class, tooLong.getCause().getClass());
        // 245 bytes is accepted, and the ciphertext is exactly one modulus long, 256 bytes.
        assertEquals(256, RSAEncryptor.INSTANCE.encrypt(new EncryptorKeystorePEM(pem), new byte[245]).length);
        // The 14-byte plaintext is not a valid ciphertext, so decryption fails with
        // DecryptorException.
        assertThrows(DecryptorException.class, () -> RSADecryptor.INSTANCE.decrypt(decryptor, SECRET));
    }

    @Test
    void encryptsAndDecryptsWithTheHsm() throws Exception {
        // The configuration file refers to a freshly written PKCS#12 file of the test signer.
        File config = TestData.japConfig(dir, TestData.p12(dir, TestData.signer()));
        char[] pin = TestData.PASSWORD.toCharArray();
        byte[] encrypted;
        // Each keystore gets its own stream on the configuration, closed by try-with-resources
        // once the step is done.
        try (FileInputStream in = new FileInputStream(config)) {
            encrypted = RSAEncryptor.INSTANCE.encrypt(new EncryptorKeystoreHSM(in, TestData.ALIAS, pin), SECRET);
        }
        try (FileInputStream in = new FileInputStream(config)) {
            assertArrayEquals(SECRET, RSADecryptor.INSTANCE.decrypt(new DecryptorKeystoreHSM(in, pin), encrypted));
        }
        try (FileInputStream in = new FileInputStream(config)) {
            // The constructor without an alias, given a wrong PIN, fails with IOException.
            assertThrows(IOException.class, () -> new EncryptorKeystoreHSM(in, "wrong".toCharArray()));
        }
    }
}
