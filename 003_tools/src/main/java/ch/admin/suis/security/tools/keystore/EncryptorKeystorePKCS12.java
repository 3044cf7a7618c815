/*
 * Opens a PKCS12 keystore file and takes the RSA public key from the certificate of one entry,
 * along with the keystore's provider. Every constructor reaches init, and those given one path
 * split it with FilenameUtils into directory and name, which init rejoins into a File. A blank
 * provider name means the default provider lookup and a blank alias means the first alias. The
 * password is used only to load the keystore.
 */
package ch.admin.suis.security.tools.keystore;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.Provider;
import java.security.interfaces.RSAPublicKey;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;

public class EncryptorKeystorePKCS12 implements EncryptorKeystore {
  private RSAPublicKey publickey = null;
  private Provider provider = null;

  private static final String PROVIDER_TYPE_PKCS12 = "pkcs12";

  public EncryptorKeystorePKCS12(String keystorefile, char[] password) throws IOException,
      GeneralSecurityException {
    // For example, keys/partner.p12 yields keys/ and partner.p12, which join back to the same
    // file.
    String path = FilenameUtils.getFullPath(keystorefile);
    String filename = FilenameUtils.getName(keystorefile);
    init(path, filename, password, null, null);
  }

  public EncryptorKeystorePKCS12(String keystoreFilePath, String keystoreFileName,
      char[] password) throws IOException, GeneralSecurityException {
    init(keystoreFilePath, keystoreFileName, password, null, null);
  }

  public EncryptorKeystorePKCS12(String keystorefile, char[] password, String alias)
      throws IOException, GeneralSecurityException {
    String path = FilenameUtils.getFullPath(keystorefile);
    String filename = FilenameUtils.getName(keystorefile);
    init(path, filename, password, alias, null);
  }

  public EncryptorKeystorePKCS12(String keystorefile, char[] password, String alias,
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

    // try-with-resources closes the stream as soon as the keystore is loaded, even if load fails.
    try (InputStream is = Files.newInputStream(file.toPath());) {
      keystore.load(is, password);
    }

    if (StringUtils.isBlank(alias)) {
      alias = keystore.aliases().nextElement();
    }
    // An alias that has no certificate gives null here and then a NullPointerException.
    publickey = (RSAPublicKey) keystore.getCertificate(alias).getPublicKey();
    // Keeps the provider the KeyStore came from, whether it was named or chosen by default.
    this.provider = keystore.getProvider();
  }

  @Override
  public RSAPublicKey getPublicKey() {
    return publickey;
  }

  @Override
  public Provider getProvider() {
    return provider;
  }

}
