/*
 * Opens a PKCS12 keystore file and extracts one RSA private key plus the provider the keystore
 * came from. Every constructor funnels into init, and those taking a single path first split it
 * into directory and file name with FilenameUtils, which init joins back into a File. A blank
 * provider name means the default JCA lookup and a blank alias means the first alias, while the
 * keystore password also unlocks the key.
 */
package ch.admin.suis.security.tools.keystore;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.Provider;
import java.security.interfaces.RSAPrivateKey;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;

public class DecryptorKeystorePKCS12 implements DecryptorKeystore {
  private RSAPrivateKey privatekey = null;
  private Provider provider = null;

  private static final String PROVIDER_TYPE_PKCS12 = "pkcs12";

  public DecryptorKeystorePKCS12(String keystorefile, char[] password) throws IOException,
      GeneralSecurityException {
    // For example, /etc/keys/store.p12 splits into /etc/keys/ and store.p12, which join back to
    // the same file.
    String path = FilenameUtils.getFullPath(keystorefile);
    String filename = FilenameUtils.getName(keystorefile);
    init(path, filename, password, null, null);
  }

  public DecryptorKeystorePKCS12(String keystorePath, String keystoreFileName, char[] password)
      throws IOException, GeneralSecurityException {
    init(keystorePath, keystoreFileName, password, null, null);
  }

  public DecryptorKeystorePKCS12(String keystorefile, char[] password, String alias)
      throws IOException, GeneralSecurityException {
    String path = FilenameUtils.getFullPath(keystorefile);
    String filename = FilenameUtils.getName(keystorefile);
    init(path, filename, password, alias, null);
  }

  public DecryptorKeystorePKCS12(String keystorefile, char[] password, String alias,
      String provider) throws IOException, GeneralSecurityException {
    String path = FilenameUtils.getFullPath(keystorefile);
    String filename = FilenameUtils.getName(keystorefile);
    init(path, filename, password, alias, provider);
  }

  private void init(String keystorePath, String keystoreFileName, char[] password, String alias,
      String provider) throws IOException, GeneralSecurityException {
    File file = new File(keystorePath, keystoreFileName);

    KeyStore keystore;
    if (StringUtils.isBlank(provider)) {
      keystore = KeyStore.getInstance(PROVIDER_TYPE_PKCS12);
    } else {
      keystore = KeyStore.getInstance(PROVIDER_TYPE_PKCS12, provider);
    }

    // try-with-resources closes the stream right after load, even when load fails, so the file is
    // never left open.
    try (InputStream is = Files.newInputStream(file.toPath());) {
      keystore.load(is, password);
    }

    if (StringUtils.isBlank(alias)) {
      // With no aliases in the keystore, nextElement throws NoSuchElementException.
      alias = keystore.aliases().nextElement();
    }
    privatekey = (RSAPrivateKey) keystore.getKey(alias, password);
    // Records the provider that getInstance actually chose, so callers reuse it even when no
    // provider was named.
    this.provider = keystore.getProvider();
  }

  @Override
  public RSAPrivateKey getPrivateKey() {
    return privatekey;
  }

  @Override
  public Provider getProvider() {
    return provider;
  }

}
