/*
 * Loads an RSA private key from a PKCS11 keystore, first registering the PKCS11 provider if none
 * by that name is installed. The config stream and password feed KeyStore.load, and the same
 * password then unlocks the key. getProvider looks the provider up again by name on every call
 * instead of keeping a reference.
 */
package ch.admin.suis.security.tools.keystore;

import ch.keyon.security.provider.pkcs11.PKCS11;

import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.security.interfaces.RSAPrivateKey;

public class DecryptorKeystoreHSM implements DecryptorKeystore {
  private RSAPrivateKey privatekey = null;

  private static final String PROVIDER_TYPE_PKCS11 = "PKCS11";

  public DecryptorKeystoreHSM(InputStream jap11Config, char[] password) throws IOException,
      GeneralSecurityException {
    if (Security.getProvider(PROVIDER_TYPE_PKCS11) == null) {
      Security.addProvider(new PKCS11());
    }
    KeyStore keystore = KeyStore.getInstance(PROVIDER_TYPE_PKCS11, PROVIDER_TYPE_PKCS11);
    keystore.load(jap11Config, password);
    // Only the first alias is used; an empty keystore makes nextElement throw
    // NoSuchElementException.
    String alias = keystore.aliases().nextElement();
    privatekey = (RSAPrivateKey) keystore.getKey(alias, password);
  }

  @Override
  public RSAPrivateKey getPrivateKey() {
    return privatekey;
  }

  @Override
  public Provider getProvider() {
    return Security.getProvider(PROVIDER_TYPE_PKCS11);
  }
}
