/*
 * Opens a keystore through the provider registered under the name PKCS11, handing KeyStore.load a
 * stream of the given config file in place of keystore data. It then answers key and chain
 * requests for one alias by querying that keystore on each call, wrapping checked failures in
 * UnhandledException.
 */
package ch.admin.suis.security.tools.keystore;

import ch.keyon.security.provider.pkcs11.PKCS11;

import java.io.FileInputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Security;
import java.security.cert.Certificate;

import org.apache.commons.lang.UnhandledException;
import org.apache.log4j.Logger;

/**
 * Utility class to load a {@link KeyStore} with a specific alias and a {@link PKCS11} provider from JAP 1.1.
 */
public class SignerKeystoreJAP11 implements SignerKeystore {
    private static final Logger LOGGER = Logger.getLogger(SignerKeystoreJAP11.class);
    private static final String PROVIDER_TYPE_JAP11 = "PKCS11";

    private KeyStore keystore;
    private String alias;

    public SignerKeystoreJAP11(String configFileName, String alias, String password) throws GeneralSecurityException,
            IOException {
        LOGGER.info("using " + getClass().getName() + " as signer keystore");
        // The provider is added only when none named PKCS11 is registered, so repeated
        // construction does not stack copies. If another provider already holds that name, that
        // one is used.
        if (Security.getProvider(PROVIDER_TYPE_JAP11) == null) {
            Security.addProvider(new PKCS11());
        }
        keystore = KeyStore.getInstance(PROVIDER_TYPE_JAP11, PROVIDER_TYPE_JAP11);
        // Try-with-resources closes the config stream once load has read it.
        try (FileInputStream config = new FileInputStream(configFileName)) {
            keystore.load(config, password.toCharArray());
        }
        this.alias = alias;

    }

    @Override
    public Certificate[] getCertificateChain() {
        try {
            // The chain is looked up on every call rather than cached, and an alias the keystore
            // does not hold gives null.
            return keystore.getCertificateChain(alias);
        } catch (KeyStoreException e) {
            // propagate it as runtime exception, we can't fill this contract
            throw new UnhandledException(e);
        }
    }

    @Override
    public PrivateKey getPrivateKey() {
        try {
            // No key password is given, so access rests on the password passed to load. Because
            // any Exception is caught, a ClassCastException from a non-private key is wrapped as
            // well.
            return (PrivateKey) keystore.getKey(alias, null);
        } catch (Exception e) {
            // propagate it as runtime exception, we can't fill this contract
            throw new UnhandledException(e);
        }
    }

    @Override
    public Provider getProvider() {
        return keystore.getProvider();
    }
}
