/*
 * Contract for signing material: a private key, its certificate chain and the provider that holds
 * them.
 */
package ch.admin.suis.security.tools.keystore;

import java.security.PrivateKey;
import java.security.Provider;
import java.security.cert.Certificate;

public interface SignerKeystore {

  PrivateKey getPrivateKey();

  Certificate[] getCertificateChain();

  Provider getProvider();

}
