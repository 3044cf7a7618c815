package ch.admin.suis.security.tools.rsa;

import ch.admin.suis.security.tools.keystore.EncryptorKeystore;

import java.security.Security;

import javax.crypto.Cipher;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * This class encapsulates the encryption of a byte[] with a RSA public key
 * 
 */
public final class RSAEncryptor {

    public static final RSAEncryptor INSTANCE = new RSAEncryptor();

    /**
     * Private constructor, that ensures a single (static) instance
     */
    private RSAEncryptor() {
        // enable BouncyCastle Crypto provider
        Security.addProvider(new BouncyCastleProvider());
    }

	public byte[] encrypt(EncryptorKeystore ks, byte[] toEncrypt) throws EncryptorException {
		byte[] encryptedData = null;
		try {
			int keylength = ks.getPublicKey().getModulus().bitLength();
			// PKCS#1 v1.5 padding uses at least 11 bytes of the block. A 2048-bit key gives 2048 /
			// 8 - 11 = 245 bytes at most.
			if (toEncrypt.length > (keylength / 8 - 11)) {
				// This exception is thrown inside the try, so the catch below wraps it, and the
				// caller sees it as the cause of "Encryption Error".
				throw new EncryptorException("This simple RSA Encryptor can only encrypt max datalength of: keysize(bit) / 8 - 11 bytes. Use RSASymmetricEncryptor instead.");
			}

			// create and initialize the encoder
			Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding", "BC");
			cipher.init(Cipher.ENCRYPT_MODE, ks.getPublicKey());

			// encrypt the data
			encryptedData = cipher.doFinal(toEncrypt);
		} catch (Exception e) {
			throw new EncryptorException("Encryption Error", e);
		}
		return encryptedData;
	}

}
