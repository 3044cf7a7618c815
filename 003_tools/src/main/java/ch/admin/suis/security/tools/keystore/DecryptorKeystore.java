/*
 * Contract that hands out an RSA private key together with the JCA provider behind it.
 */
package ch.admin.suis.security.tools.keystore;

import java.security.Provider;
import java.security.interfaces.RSAPrivateKey;

public interface DecryptorKeystore {
  RSAPrivateKey getPrivateKey();

  Provider getProvider();

}
