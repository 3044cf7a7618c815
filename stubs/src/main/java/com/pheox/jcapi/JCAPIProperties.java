/*
 * Stand-in for JCAPIProperties of the commercial JCAPI provider (Windows CryptoAPI), which cannot be
 * had here. It holds the names of the Windows certificate stores that the "msks" key store opens.
 */
package com.pheox.jcapi;

/**
 * Settings of the JCAPI provider.
 */
public final class JCAPIProperties {

    private static final JCAPIProperties INSTANCE = new JCAPIProperties();

    private String[] msCertStoreNames = { "My" };

    private JCAPIProperties() {
    }

    public static JCAPIProperties getInstance() {
        return INSTANCE;
    }

    public synchronized void setMSCertStoreNames(final String[] names) {
        this.msCertStoreNames = names.clone();
    }

    synchronized String[] getMSCertStoreNames() {
        return msCertStoreNames.clone();
    }
}
