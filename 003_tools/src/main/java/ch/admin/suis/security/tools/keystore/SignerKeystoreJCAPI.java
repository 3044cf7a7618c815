/*
 * During construction, loads a signing key, its certificate chain and the provider from the store
 * named My through the provider registered as JCAPI. The getters only return the stored values.
 */
package ch.admin.suis.security.tools.keystore;

import ch.admin.suis.security.tools.util.CertificateStore;

import com.pheox.jcapi.JCAPIProperties;
import com.pheox.jcapi.JCAPIProvider;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

import org.apache.log4j.Logger;

/**
 * Utility class to load a {@link KeyStore} with a specific alias and a {@link JCAPIProvider}
 */
public class SignerKeystoreJCAPI implements SignerKeystore {
    private static final Logger LOGGER = Logger.getLogger(SignerKeystoreJCAPI.class);
    private static final String PROVIDER_TYPE_JCAPI = "JCAPI";
    private Certificate[] certificateChain;
    private final PrivateKey privateKey;
    private final Provider provider;


    public SignerKeystoreJCAPI(String alias) throws GeneralSecurityException, IOException {
        LOGGER.info("using " + getClass().getName() + " as signer keystore");
        // If a provider named JCAPI is already installed, addProvider leaves it in place and
        // getProvider returns that existing one.
        Security.addProvider(new JCAPIProvider());
        provider = Security.getProvider(PROVIDER_TYPE_JCAPI);

        KeyStore ks = KeyStore.getInstance("msks", PROVIDER_TYPE_JCAPI);
        // The store names must be set before load, which takes neither a stream nor a password
        // here.
        JCAPIProperties.getInstance().setMSCertStoreNames(new String[] { "My" });
        ks.load(null, null);
        privateKey = (PrivateKey) ks.getKey(alias, null);
        certificateChain = ks.getCertificateChain(alias);
        // A missing chain, or one of fewer than two certificates such as a lone end-entity
        // certificate, counts as incomplete. It is replaced by the chain CertificateStore builds
        // from the alias's certificate.
        if (certificateChain == null || certificateChain.length < 2) {
            certificateChain = new CertificateStore().buildChain((X509Certificate) ks.getCertificate(alias));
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
