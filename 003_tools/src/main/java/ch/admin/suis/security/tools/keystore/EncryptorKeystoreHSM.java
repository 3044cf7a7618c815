/*
 * Reads an RSA public key from the certificate of an entry in a PKCS11 keystore. Both constructors
 * register the PKCS11 provider when none of that name is installed, then load the keystore from
 * the config stream and password. One uses the given alias and the other the first alias.
 * getProvider resolves the provider by name on each call.
 */
package ch.admin.suis.security.tools.keystore;

import ch.keyon.security.provider.pkcs11.PKCS11;

import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.security.interfaces.RSAPublicKey;

public class EncryptorKeystoreHSM implements EncryptorKeystore {
  private RSAPublicKey publickey = null;

  private static final String PROVIDER_TYPE_PKCS11 = "PKCS11";

  public EncryptorKeystoreHSM(InputStream jap11Config, String alias, char[] password)
      throws IOException, GeneralSecurityException {
    // Registration happens once per JVM, and later instances find the existing provider by name.
    if (Security.getProvider(PROVIDER_TYPE_PKCS11) == null) {
      Security.addProvider(new PKCS11());
    }
    KeyStore keystore = KeyStore.getInstance(PROVIDER_TYPE_PKCS11, PROVIDER_TYPE_PKCS11);
    keystore.load(jap11Config, password);
    // An unknown alias gives a null certificate and a NullPointerException.
    publickey = (RSAPublicKey) keystore.getCertificate(alias).getPublicKey();
  }

  public EncryptorKeystoreHSM(InputStream jap11Config, char[] password) throws IOException,
      GeneralSecurityException {
    if (Security.getProvider(PROVIDER_TYPE_PKCS11) == null) {
      Security.addProvider(new PKCS11());
    }
    KeyStore keystore = KeyStore.getInstance(PROVIDER_TYPE_PKCS11, PROVIDER_TYPE_PKCS11);
    keystore.load(jap11Config, password);
    // No alias is given here, so the first one is used, and an empty keystore throws
    // NoSuchElementException.
    String alias = keystore.aliases().nextElement();
    publickey = (RSAPublicKey) keystore.getCertificate(alias).getPublicKey();
  }

  @Override
  public RSAPublicKey getPublicKey() {
    return publickey;
  }

  @Override
  public Provider getProvider() {
    return Security.getProvider(PROVIDER_TYPE_PKCS11);
  }

}
