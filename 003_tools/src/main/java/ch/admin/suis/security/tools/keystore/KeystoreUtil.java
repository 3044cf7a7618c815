/*
 * Checks signing keystores and picks the first one that passes. selectWorkingKeystore calls
 * checkKeystore on each entry in list order, logs each failure and throws the last one, so an
 * empty list throws the preset empty-list exception. checkKeystore rejects a missing or empty
 * chain, a missing key or a missing provider, and for SignerKeystoreJAP11 stores it also signs an
 * empty message as a live test.
 */
package ch.admin.suis.security.tools.keystore;

import java.security.Signature;
import java.security.cert.Certificate;
import java.util.List;

import org.apache.log4j.Logger;

public final class KeystoreUtil {

  private static final Logger LOGGER = Logger.getLogger(KeystoreUtil.class);

  private KeystoreUtil() {
    // Utility class
  }

  public static SignerKeystore selectWorkingKeystore(List<SignerKeystore> keystores)
      throws SignerKeyStoreException {
    SignerKeyStoreException lastException =
        new SignerKeyStoreException("Keystores list is empty! Unable to choose one");
    for (SignerKeystore keystore : keystores) {
      try {
        KeystoreUtil.checkKeystore(keystore);
        return keystore;
      } catch (SignerKeyStoreException ex) {
        LOGGER.info("Failed to validate keystore. " + ex.getMessage());
        lastException = ex;
      }
    }
    throw lastException;
  }

  public static void checkKeystore(SignerKeystore store) throws SignerKeyStoreException {
    Certificate[] chain = store.getCertificateChain();
    if (chain == null) {
      throw new SignerKeyStoreException("Certificatechain must not be null");
    }
    if (chain.length == 0) {
      throw new SignerKeyStoreException("Certificatechain contains no certificates");
    }
    if (store.getPrivateKey() == null) {
      throw new SignerKeyStoreException("PrivateKey of keystore must not be null");
    }
    if (store.getProvider() == null) {
      throw new SignerKeyStoreException("Provider of keystore must not be null");
    }
    try {
      if (store instanceof SignerKeystoreJAP11) {
        // The test signature uses SHA1withRSA from the PKCS11 provider, and any failure to get,
        // initialise or sign lands in the catch blocks below.
        Signature sig = Signature.getInstance("SHA1withRSA", "PKCS11");
        sig.initSign(store.getPrivateKey());
        sig.sign();
      }
    } catch (UnsupportedOperationException ex) {
      String msg =
          "Could not get connection to HSM! HSM will not work until restart application server.";
      LOGGER.fatal(msg, ex);
      throw new SignerKeyStoreException(msg, ex);
    } catch (Exception ex) {
      String msg = "Another problem occurred connecting to HSM!";
      LOGGER.warn(msg, ex);
      throw new SignerKeyStoreException(msg, ex);
    }
  }
}
