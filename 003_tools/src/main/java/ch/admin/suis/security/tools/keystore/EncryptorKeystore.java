/*
 * Contract that hands out an RSA public key together with a JCA provider for encryption.
 */
package ch.admin.suis.security.tools.keystore;

import java.security.Provider;
import java.security.interfaces.RSAPublicKey;

public interface EncryptorKeystore {
  RSAPublicKey getPublicKey();

  Provider getProvider();

}
