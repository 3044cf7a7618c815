/*
 * Reads a PKCS#12 stream through the provider named BC and keeps one alias's private key and
 * certificate chain together with the provider. All the work happens in the constructor, which
 * reads the stream but leaves closing it to the caller.
 */
package ch.admin.suis.security.tools.keystore;

import ch.admin.suis.security.tools.util.CertificateStore;

import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

import org.apache.log4j.Logger;

/**
 * Utility class to load a {@link KeyStore} with a specific pkcs12 file.
 */
public class SignerKeystorePKCS12 implements SignerKeystore {
    private static final Logger LOGGER = Logger.getLogger(SignerKeystorePKCS12.class);
    private static final String PROVIDER_TYPE_PKCS12 = "pkcs12";
    private Certificate[] certificateChain;
    private final PrivateKey privateKey;
    private final Provider provider;

    /**
     * Without an alias, the first alias the keystore lists is used.
     */
    public SignerKeystorePKCS12(InputStream certinput, String password) throws GeneralSecurityException, IOException {
        this(certinput, password, null);
    }

    public SignerKeystorePKCS12(InputStream certinput, String password, String certAlias)
            throws GeneralSecurityException, IOException {
        LOGGER.info("using " + getClass().getName() + " as signer keystore");
        // Requesting provider BC by name throws NoSuchProviderException unless that provider has
        // been registered beforehand.
        KeyStore keystore = KeyStore.getInstance(PROVIDER_TYPE_PKCS12, "BC");
        provider = keystore.getProvider();
        keystore.load(certinput, password.toCharArray());
        String alias;
        if (certAlias == null) {
            // nextElement throws NoSuchElementException for a keystore with no entries. With
            // several entries, the order of the aliases decides which one is chosen.
            alias = keystore.aliases().nextElement();
        } else {
            alias = certAlias;
        }
        // The store password doubles as the key password.
        privateKey = (PrivateKey) keystore.getKey(alias, password.toCharArray());
        certificateChain = keystore.getCertificateChain(alias);
        // A missing chain or a single certificate is completed by CertificateStore from the
        // alias's certificate, while a chain of two or more is kept as stored.
        if (certificateChain == null || certificateChain.length < 2) {
            certificateChain = new CertificateStore().buildChain((X509Certificate) keystore.getCertificate(alias));
        }
    }

    @Override
    public Certificate[] getCertificateChain() {
        return certificateChain;
    }

    @Override
    public PrivateKey getPrivateKey() {
        return privateKey;
    }

    @Override
    public Provider getProvider() {
        return provider;
    }
}
