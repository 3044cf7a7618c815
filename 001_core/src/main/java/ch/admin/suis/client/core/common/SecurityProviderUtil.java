package ch.admin.suis.client.core.common;

import java.security.Provider;
import java.security.Security;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * Access to the BouncyCastle security provider used to read PDF signatures.
 */
public final class SecurityProviderUtil {

    private SecurityProviderUtil() {
    }

    /**
     * Returns the installed BouncyCastle provider, installing it first when it is absent.
     */
    public static synchronized Provider getBouncyCastleSecurityProvider() {
        // Synchronized so two threads cannot both find the provider absent and both add it. An
        // instance that is already registered is reused.
        Provider provider = Security.getProvider(BouncyCastleProvider.PROVIDER_NAME);
        if (provider == null) {
            provider = new BouncyCastleProvider();
            Security.addProvider(provider);
        }
        return provider;
    }
}
