/*
 * Takes the private key, certificate chain and provider for one alias from an already opened
 * PKCS11Token, all in the constructor. A missing key aborts construction. A chain that
 * CertificateChainUtil cannot sort is replaced by one that CertificateStore builds from the
 * alias's certificate.
 */
package ch.admin.suis.security.tools.keystore;

import ch.admin.suis.security.tools.pkcs11.PKCS11Token;
import ch.admin.suis.security.tools.util.CertificateChainException;
import ch.admin.suis.security.tools.util.CertificateChainUtil;
import ch.admin.suis.security.tools.util.CertificateStore;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

import org.apache.log4j.Logger;

/**
 * {@link SignerKeystore } implementation for interaction with
 * PKCS#11 tokens.
 */
public class SignerKeystorePKCS11 implements SignerKeystore {
    private static final Logger LOGGER = Logger.getLogger(SignerKeystorePKCS11.class);

    private Certificate[] certificateChain;
    private PrivateKey privateKey;
    private Provider provider;

    public SignerKeystorePKCS11(PKCS11Token token, String alias) throws GeneralSecurityException, IOException {
        LOGGER.info("using " + getClass().getName() + " as signer keystore");
        KeyStore keyStore = token.getKeystore();
        privateKey = (PrivateKey) keyStore.getKey(alias, null);
        // A null key means the alias is absent or holds no private key, so construction fails
        // rather than keeping a null key.
        if (privateKey == null) {
            throw new GeneralSecurityException("No certificate associated to given alias: " + alias);
        }
        certificateChain = keyStore.getCertificateChain(alias);
        try {
            // This call tests whether the token's array forms a chain. Only the
            // CertificateChainException path replaces certificateChain; otherwise it stays as the
            // token returned it.
            CertificateChainUtil.sortCertChain(CertificateChainUtil.convert(certificateChain));
        } catch (CertificateChainException notAChain) {
            LOGGER.info("The keystore doesn't provide a full certificate chain for signature with alias " + alias
                    + ". Try to build with built-in certificates");
            certificateChain = new CertificateStore().buildChain((X509Certificate) keyStore.getCertificate(alias));
        }
        // The provider is the token keystore's own, so signing with privateKey uses the same
        // provider that holds it.
        provider = keyStore.getProvider();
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
