package ch.admin.suis.security.tools.rsa;

import ch.admin.suis.security.tools.keystore.DecryptorKeystore;

import java.security.Security;

import javax.crypto.Cipher;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * This class encapsulates the decryption of a byte[] with a RSA private key
 * 
 */
public final class RSADecryptor {

    /**
     * Eager singleton: creating it registers the BouncyCastle provider, which the "BC" cipher
     * lookup in decrypt depends on.
     */
    public static final RSADecryptor INSTANCE = new RSADecryptor();

    /**
     * Private constructor, that ensures a single (static) instance
     */
    private RSADecryptor() {
        // enable BouncyCastle Crypto provider
        Security.addProvider(new BouncyCastleProvider());
    }

	/**
	 * Decrypt an encrypted byte[]
	 * @param ks Decryptor Keystore contains private key
	 * @param toDecrypt input byte[] that should be decrypted
	 * @return decrypted value (byte[])
	 */
	public byte[] decrypt(DecryptorKeystore ks, byte[] toDecrypt) throws DecryptorException {
		byte[] decryptedData = null;
		try {
			// create and initialize the cipher
			Cipher cd = Cipher.getInstance("RSA/ECB/PKCS1Padding", "BC");
			cd.init(Cipher.DECRYPT_MODE, ks.getPrivateKey());

			// decrypt the data
			decryptedData = cd.doFinal(toDecrypt);
		} catch (Exception e) {
			// Every failure, including a wrong key or bad padding, reaches the caller as
			// DecryptorException with its cause kept.
			throw new DecryptorException("Decryption Error", e);
		}
		return decryptedData;
	}

}
