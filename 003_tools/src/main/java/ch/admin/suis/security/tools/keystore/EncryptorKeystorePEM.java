/*
 * Parses one X.509 certificate, from a byte array or from a file, and keeps its RSA public key.
 * Both constructors pass their stream to getCertificate, which uses a CertificateFactory, and
 * close the stream once parsing ends.
 */
package ch.admin.suis.security.tools.keystore;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.Provider;
import java.security.Security;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;

public class EncryptorKeystorePEM implements EncryptorKeystore {
  private static final String CERTIFICATE_TYPE_X509 = "X.509";
  private RSAPublicKey publickey = null;

  public EncryptorKeystorePEM(byte[] pemCertificate) throws IOException, CertificateException {
    X509Certificate certificate;

    try (ByteArrayInputStream bais = new ByteArrayInputStream(pemCertificate)) {
      certificate = getCertificate(bais);
    }

    // A certificate whose key is not RSA fails this cast with ClassCastException.
    publickey = (RSAPublicKey) certificate.getPublicKey();
  }

  public EncryptorKeystorePEM(String pemFilename) throws IOException, CertificateException {
    X509Certificate certificate;

    try (FileInputStream fis = new FileInputStream(pemFilename);) {
      certificate = getCertificate(fis);
    }

    publickey = (RSAPublicKey) certificate.getPublicKey();
  }

  @Override
  public RSAPublicKey getPublicKey() {
    return publickey;
  }

  @Override
  public Provider getProvider() {
    // Looks up a provider registered under the name X.509, which returns null unless one with that
    // exact name is installed.
    return Security.getProvider(CERTIFICATE_TYPE_X509);
  }

  private X509Certificate getCertificate(InputStream inputStream) throws CertificateException {
    final CertificateFactory cf = CertificateFactory.getInstance(CERTIFICATE_TYPE_X509);
    // Reads one certificate from the stream, and the X.509 factory accepts either DER bytes or
    // Base64 with PEM headers.
    return (X509Certificate) cf.generateCertificate(inputStream);
  }

}
