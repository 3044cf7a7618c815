/*
 * Stand-in for JCAPIProvider, the commercial provider for the Windows CryptoAPI certificate store,
 * which cannot be had here. Its KeyStore "msks" opens, on load(null, null), the stores named by
 * JCAPIProperties.setMSCertStoreNames. Each store is played by a PKCS#12 file NAME.p12 with an
 * empty password in the folder named by the system property "jcapi.store.dir". Keys come out with
 * a null password, as from the Windows store.
 */
package com.pheox.jcapi;

import ch.keyon.security.provider.pkcs11.PKCS11;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.Provider;
import java.util.Collections;

/**
 * Provider named "JCAPI" with the KeyStore "msks" and the Signatures SHA1withRSA and SHA256withRSA.
 */
public class JCAPIProvider extends Provider {

    private static final long serialVersionUID = 1L;

    public JCAPIProvider() {
        super("JCAPI", "1.0", "Windows certificate store stand-in backed by PKCS#12 files");
        put("KeyStore.msks", WindowsKeyStore.class.getName());
        put("Signature.SHA1withRSA", PKCS11.HsmSignature.Sha1.class.getName());
        put("Signature.SHA256withRSA", PKCS11.HsmSignature.Sha256.class.getName());
    }

    /**
     * The named Windows stores merged into one key store.
     */
    public static final class WindowsKeyStore extends PKCS11.HsmKeyStore {
        @Override
        public void engineLoad(final InputStream stream, final char[] password) throws IOException {
            final File folder = new File(System.getProperty("jcapi.store.dir", "."));
            pin = new char[0];
            try {
                store = KeyStore.getInstance("PKCS12");
                store.load(null, null);
                for (String name : JCAPIProperties.getInstance().getMSCertStoreNames()) {
                    final KeyStore part = KeyStore.getInstance("PKCS12");
                    try (InputStream in = new FileInputStream(new File(folder, name + ".p12"))) {
                        part.load(in, pin);
                    }
                    for (String alias : Collections.list(part.aliases())) {
                        store.setKeyEntry(alias, part.getKey(alias, pin), pin, part.getCertificateChain(alias));
                    }
                }
            } catch (GeneralSecurityException e) {
                throw new IOException(e);
            }
        }
    }
}
