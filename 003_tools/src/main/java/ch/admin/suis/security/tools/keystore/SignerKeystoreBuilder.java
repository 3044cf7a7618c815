/*
 * Reads an XML file holding one or more keystore elements and turns each into a SignerKeystore, in
 * file order. For each element it reads the type, password and certificate_alias. It decrypts the
 * password when keystore_pw_format asks for it, then dispatches on the type, ignoring case, to one
 * of three factory methods that each build their own kind of SignerKeystore. Relative file paths
 * inside an element are resolved against the configuration file's directory. An unknown type
 * aborts the whole call, so no list is returned even when earlier elements loaded.
 */
package ch.admin.suis.security.tools.keystore;

import ch.admin.suis.security.tools.pkcs11.PKCS11Token;
import ch.admin.suis.security.tools.pkcs11.SunPKCS11Factory;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.HierarchicalConfiguration;
import org.apache.commons.configuration.XMLConfiguration;
import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

/**
 * Builds a {@link SignerKeystore} from a given configuration.
 * The config is a XML based file. It defines which key store implementation should be used to load the key pair.
 * <p>
 * Example (for a JAP.11 keystore)
 * 
 * <pre>
 * &lt;keystore&gt;
 *     &lt;type&gt;JAP&lt;/type&gt;
 *     &lt;keystore_pw&gt;changeit&lt;/keystore_pw&gt;
 *     &lt;certificate_alias&gt;MyKey&lt;/certificate_alias&gt;
 *     &lt;jap11config&gt;system.cfg&lt;/jap11config&gt;
 * &lt;/keystore&gt;
 * </pre>
 * 
 * Another example (for a PKCS#12 file).
 * 
 * <pre>
 * &lt;keystore&gt;
 *         &lt;type&gt;P12&lt;/type&gt;
 *         &lt;keystore_pw&gt;foobar&lt;/keystore_pw&gt;
 *         &lt;certificate_alias&gt;MyKey&lt;/certificate_alias&gt;
 *         &lt;keystore&gt;test-data/pkcs12/signerInfile.p12&lt;/keystore&gt;
 * &lt;/keystore&gt;
 * </pre>
 * 
 * A final example (using a PKCS#11 token).
 * 
 * <pre>
 * &lt;keystore&gt;
 *         &lt;type&gt;P11&lt;/type&gt;
 *         &lt;keystore_pw&gt;foobar&lt;/keystore_pw&gt;
 *         &lt;certificate_alias&gt;MyKey&lt;/certificate_alias&gt;
 *         &lt;p11_library&gt;/tmp/alambla.so&lt;/p11_library&gt;
 *         &lt;p11_slot&gt;1&lt;/p11_slot&gt;
 * &lt;/keystore&gt;
 * </pre>
 * 
 */
public class SignerKeystoreBuilder {
    private static final Logger LOGGER = Logger.getLogger(SignerKeystoreBuilder.class);

    /**
     * The constructor is private because only the static fromFile is meant to be called.
     */
    private SignerKeystoreBuilder() {}

    /**
     * Returns one SignerKeystore per keystore element directly under the root, in document order,
     * and an empty list when there is none. An exception from any element propagates and discards
     * the keystores already built.
     */
    public static List<SignerKeystore> fromFile(File xmlConfiguration, DecryptorCallback decryptor)
            throws ConfigurationException, GeneralSecurityException, IOException, PINWrongException,
            PINInvalidException {
        XMLConfiguration config = new XMLConfiguration(xmlConfiguration);
        // Relative jap11config and keystore paths are resolved against the configuration file's
        // directory. For example, /etc/app/signer.xml with keystore a.p12 gives /etc/app/a.p12;
        // absolute paths stay as they are.
        String basePath = xmlConfiguration.getAbsoluteFile().getParent();
        List<HierarchicalConfiguration> signerKeystoreConfigurations = config.configurationsAt("keystore");
        List<SignerKeystore> keystores = new ArrayList<>();
        for (HierarchicalConfiguration hierarchicalConfiguration : signerKeystoreConfigurations) {
            String typeOfKeystore = hierarchicalConfiguration.getString("type");
            // The password is decrypted before the type is checked, so an encrypted password
            // without a decryptor fails even for an element whose type would be rejected
            // afterwards.
            String keystorePW = extractPassword(hierarchicalConfiguration, decryptor);
            String signatureCertificateAlias = hierarchicalConfiguration.getString("certificate_alias");
            LOGGER.info("Try to generate keystore type: " + typeOfKeystore);
            // The type comparison ignores case, so p12 and P12 both select the PKCS#12 branch.
            if (typeOfKeystore.equalsIgnoreCase("P12")) {
                keystores.add(generateP12Keystore(hierarchicalConfiguration, keystorePW, signatureCertificateAlias,
                        basePath));
            } else if (typeOfKeystore.equalsIgnoreCase("JAP")) {
                keystores.add(generateJAPKeystore(hierarchicalConfiguration, keystorePW, signatureCertificateAlias,
                        basePath));
            } else if (typeOfKeystore.equalsIgnoreCase("P11")) {
                // P11 takes no basePath, so p11_library is passed on exactly as written.
                keystores.add(generateP11Keystore(hierarchicalConfiguration, keystorePW, signatureCertificateAlias));
            } else {
                // Any other type, including a misspelt one, stops processing of the remaining
                // elements.
                throw new IllegalArgumentException("Sorry, only P12, P11 and JAP supported for now! Found: " +
                        typeOfKeystore);
            }
        }
        return keystores;
    }

    private static SignerKeystore generateJAPKeystore(HierarchicalConfiguration hierarchicalConfiguration,
            String keystorePW, String signatureCertificateAlias, String basePath) throws GeneralSecurityException,
            IOException {
        // Path.resolve returns the jap11config value unchanged when it is absolute and otherwise
        // appends it to basePath.
        String jap11config = new File(basePath).toPath()
                .resolve(hierarchicalConfiguration.getString("jap11config")).toString();
        return new SignerKeystoreJAP11(jap11config, signatureCertificateAlias, keystorePW);
    }

    private static SignerKeystore generateP11Keystore(HierarchicalConfiguration hierarchicalConfiguration,
            String keystorePW, String signatureCertificateAlias) throws PINWrongException, PINInvalidException,
            GeneralSecurityException, IOException {
        String p11Lib = hierarchicalConfiguration.getString("p11_library");
        // Without p11_slot, DEFAULT_SLOT is passed on to PKCS11Token.
        int slot = hierarchicalConfiguration.getInt("p11_slot", SunPKCS11Factory.DEFAULT_SLOT);
        // The configured password is supplied to the token as its PIN through TextPINEntry.
        PKCS11Token pkcs11token = new PKCS11Token(p11Lib, slot, new TextPINEntry(keystorePW));
        return new SignerKeystorePKCS11(pkcs11token, signatureCertificateAlias);
    }

    /**
     * Opens the file and lets SignerKeystorePKCS12 read all it needs inside its constructor. The
     * finally block closes the stream whether loading succeeded or failed. If opening fails,
     * stream stays null, which closeQuietly ignores.
     */
    private static SignerKeystore generateP12Keystore(HierarchicalConfiguration hierarchicalConfiguration,
            String keystorePW, String certAlias, String basePath) throws IOException, GeneralSecurityException {
        FileInputStream stream = null;
        try {
            String keystoreLocation = new File(basePath).toPath()
                    .resolve(hierarchicalConfiguration.getString("keystore")).toString();
            stream = new FileInputStream(keystoreLocation);
            return new SignerKeystorePKCS12(stream, keystorePW, certAlias);
        } finally {
            IOUtils.closeQuietly(stream);
        }
    }

    /**
     * Returns keystore_pw as written unless keystore_pw_format equals encrypted in any case, in
     * which case it returns the decryptor's result. A missing format defaults to the empty string,
     * which means plain text.
     */
    private static String extractPassword(HierarchicalConfiguration hierarchicalConfiguration,
            DecryptorCallback decryptor) {
        String keystorePW = hierarchicalConfiguration.getString("keystore_pw");
        String keystorePWFormat = hierarchicalConfiguration.getString("keystore_pw_format", "");
        if (keystorePWFormat.equalsIgnoreCase("encrypted")) {
            // Only an encrypted password needs a decryptor, so callers whose files hold plain
            // passwords may pass null.
            if (decryptor == null) {
                throw new IllegalArgumentException("Found encrypted password, but no decryptor given!");
            }
            keystorePW = decryptor.decrypt(keystorePW);
        }
        return keystorePW;
    }

}
