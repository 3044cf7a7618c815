/*
 * Stand-in for the JAP 1.1 HSM provider (ch.keyon.security.provider.pkcs11.PKCS11), a commercial
 * provider for a hardware security module that cannot be had here. A PKCS#12 file plays the HSM.
 *
 * Configuration format (the stream given to KeyStore.load): Java properties with one entry,
 *   pkcs12 = /path/to/hsm.p12
 * The PIN given to KeyStore.load opens that file, so a wrong PIN fails as it would on the HSM.
 * Keys are handed out with that PIN when no password is given.
 */
package ch.keyon.security.provider.pkcs11;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.SignatureSpi;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;

/**
 * Provider named "PKCS11" with a KeyStore of type "PKCS11" and the Signatures SHA1withRSA and
 * SHA256withRSA.
 */
public class PKCS11 extends Provider {

    private static final long serialVersionUID = 1L;

    public PKCS11() {
        super("PKCS11", "1.1", "JAP 1.1 HSM stand-in backed by a PKCS#12 file");
        put("KeyStore.PKCS11", HsmKeyStore.class.getName());
        put("Signature.SHA1withRSA", HsmSignature.Sha1.class.getName());
        put("Signature.SHA256withRSA", HsmSignature.Sha256.class.getName());
    }

    /**
     * The HSM's key store: the PKCS#12 file named by the configuration, opened with the PIN. Read
     * only; the Windows store stand-in reads its stores through it too.
     */
    public static class HsmKeyStore extends KeyStoreSpi {
        /** the loaded key store that answers every read */
        protected KeyStore store;
        /** the password given to a key read without one */
        protected char[] pin;

        @Override
        public void engineLoad(final InputStream configuration, final char[] password)
                throws IOException, NoSuchAlgorithmException, java.security.cert.CertificateException {
            final Properties settings = new Properties();
            settings.load(configuration);
            final String file = settings.getProperty("pkcs12");
            if (file == null) {
                throw new IOException("JAP configuration names no pkcs12 file");
            }
            try (InputStream in = new FileInputStream(file.trim())) {
                store = KeyStore.getInstance("PKCS12");
                store.load(in, password);
            } catch (java.security.KeyStoreException e) {
                throw new IOException(e);
            }
            pin = password.clone();
        }

        @Override
        public Key engineGetKey(final String alias, final char[] password)
                throws NoSuchAlgorithmException, UnrecoverableKeyException {
            try {
                return store.getKey(alias, password == null ? pin : password);
            } catch (java.security.KeyStoreException e) {
                throw new UnrecoverableKeyException(e.getMessage());
            }
        }

        @Override
        public Certificate[] engineGetCertificateChain(final String alias) {
            try {
                return store.getCertificateChain(alias);
            } catch (java.security.KeyStoreException e) {
                return null;
            }
        }

        @Override
        public Certificate engineGetCertificate(final String alias) {
            try {
                return store.getCertificate(alias);
            } catch (java.security.KeyStoreException e) {
                return null;
            }
        }

        @Override
        public Enumeration<String> engineAliases() {
            try {
                return store.aliases();
            } catch (java.security.KeyStoreException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public boolean engineContainsAlias(final String alias) {
            return engineGetCertificate(alias) != null;
        }

        @Override
        public int engineSize() {
            try {
                return store.size();
            } catch (java.security.KeyStoreException e) {
                return 0;
            }
        }

        @Override
        public boolean engineIsKeyEntry(final String alias) {
            try {
                return store.isKeyEntry(alias);
            } catch (java.security.KeyStoreException e) {
                return false;
            }
        }

        @Override
        public boolean engineIsCertificateEntry(final String alias) {
            return false;
        }

        @Override
        public String engineGetCertificateAlias(final Certificate cert) {
            return null;
        }

        @Override
        public Date engineGetCreationDate(final String alias) {
            return null;
        }

        @Override
        public void engineSetKeyEntry(final String alias, final Key key, final char[] password,
                final Certificate[] chain) {
            throw new UnsupportedOperationException("read-only HSM");
        }

        @Override
        public void engineSetKeyEntry(final String alias, final byte[] key, final Certificate[] chain) {
            throw new UnsupportedOperationException("read-only HSM");
        }

        @Override
        public void engineSetCertificateEntry(final String alias, final Certificate cert) {
            throw new UnsupportedOperationException("read-only HSM");
        }

        @Override
        public void engineDeleteEntry(final String alias) {
            throw new UnsupportedOperationException("read-only HSM");
        }

        @Override
        public void engineStore(final OutputStream stream, final char[] password) {
            throw new UnsupportedOperationException("read-only HSM");
        }
    }

    /**
     * An RSA signature with a key from the HSM key store.
     */
    public static class HsmSignature extends SignatureSpi {
        private final Signature rsa;

        protected HsmSignature(final String algorithm) throws GeneralSecurityException {
            rsa = Signature.getInstance(algorithm, "SunRsaSign");
        }

        /** SHA1withRSA */
        public static final class Sha1 extends HsmSignature {
            public Sha1() throws GeneralSecurityException {
                super("SHA1withRSA");
            }
        }

        /** SHA256withRSA */
        public static final class Sha256 extends HsmSignature {
            public Sha256() throws GeneralSecurityException {
                super("SHA256withRSA");
            }
        }

        @Override
        protected void engineInitVerify(final PublicKey publicKey) throws InvalidKeyException {
            rsa.initVerify(publicKey);
        }

        @Override
        protected void engineInitSign(final PrivateKey privateKey) throws InvalidKeyException {
            rsa.initSign(privateKey);
        }

        @Override
        protected void engineUpdate(final byte b) throws SignatureException {
            rsa.update(b);
        }

        @Override
        protected void engineUpdate(final byte[] b, final int off, final int len) throws SignatureException {
            rsa.update(b, off, len);
        }

        @Override
        protected byte[] engineSign() throws SignatureException {
            return rsa.sign();
        }

        @Override
        protected boolean engineVerify(final byte[] sigBytes) throws SignatureException {
            return rsa.verify(sigBytes);
        }

        @Override
        @Deprecated
        protected void engineSetParameter(final String param, final Object value) {
            throw new InvalidParameterException("no parameters");
        }

        @Override
        @Deprecated
        protected Object engineGetParameter(final String param) {
            return null;
        }
    }
}
