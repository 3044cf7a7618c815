/*
 * Creates and checks CMS signatures through BouncyCastle's JCA-based API. The sign overloads wrap
 * text (as UTF-8), files or byte arrays into CMSProcessable content and sign it with
 * SHA256withRSA. The signer is the first certificate of the keystore chain, and the content is
 * embedded only when encapsulate is true. verify accepts signed data that carries its content or,
 * given the original bytes, a detached signature. It returns true once one signer's signature
 * checks out against a certificate carried in the signed data. The two convert methods turn signed
 * data into its encoded bytes and back.
 */
package ch.admin.suis.security.tools.pkcs7;

import ch.admin.suis.security.tools.keystore.SignerKeystore;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Security;
import java.security.cert.CertStore;
import java.security.cert.CertStoreException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.IOUtils;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessable;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSProcessableFile;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.CMSSignedDataParser;
import org.bouncycastle.cms.CMSTypedStream;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.bc.BcDigestCalculatorProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.util.Store;

public final class CmsSignerB {

  private CmsSignerB() {
  }

  public static CMSSignedData sign(SignerKeystore keystore, String data, boolean encapsulate) throws CmsSignerException {
    // The text is signed as UTF-8 bytes, so a verifier must supply the same encoding.
    return sign(keystore, new CMSProcessableByteArray(data.getBytes(StandardCharsets.UTF_8)), encapsulate);
  }

  public static CMSSignedData sign(SignerKeystore keystore, File file, boolean encapsulate) throws CmsSignerException {
    return sign(keystore, new CMSProcessableFile(file), encapsulate);
  }

  public static CMSSignedData sign(SignerKeystore keystore, byte[] data, boolean encapsulate) throws CmsSignerException {
    return sign(keystore, new CMSProcessableByteArray(data), encapsulate);
  }

  /**
   * Only the CMSProcessableByteArray and CMSProcessableFile content created by the overloads above
   * is accepted; any other type throws CmsSignerException. The store lookup names the "BC"
   * provider, which works because the provider is registered on the line before.
   */
  public static CMSSignedData sign(SignerKeystore keystore, CMSProcessable processable, boolean encapsulate) throws CmsSignerException {
    try {
      Security.addProvider(new BouncyCastleProvider());

      CertStore certsAndCRLs = CertStore.getInstance("Collection",
          new CollectionCertStoreParameters(Arrays.asList(keystore.getCertificateChain())), "BC");

      CMSSignedDataGenerator gen = new CMSSignedDataGenerator();

      Certificate[] chain = keystore.getCertificateChain();

      // Chain position 0 is taken as the signing certificate and must be an X509Certificate.
      X509Certificate cert = (X509Certificate) chain[0];

      // SHA256withRSA is fixed here, so the keystore key has to be an RSA private key.
      ContentSigner contentSigner = new JcaContentSignerBuilder("SHA256withRSA").build(keystore.getPrivateKey());
      gen.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(
          new JcaDigestCalculatorProviderBuilder().setProvider("BC").build())
          .build(contentSigner, cert));

      // Passing null to getCertificates selects every certificate, so the full chain is embedded
      // in the result.
      Collection<? extends Certificate> certificates = certsAndCRLs.getCertificates(null);
      Store certs = new JcaCertStore(certificates);

      gen.addCertificates(certs);

      CMSSignedData cmsSigned = null;

      // Both branches call generate the same way. The type test only limits which content kinds
      // are allowed. With encapsulate false the content is left out, and verify then needs the
      // original bytes.
      if (processable instanceof CMSProcessableByteArray) {
        CMSProcessableByteArray data = (CMSProcessableByteArray) processable;
        cmsSigned = gen.generate(data, encapsulate);
      }
      else if (processable instanceof CMSProcessableFile) {
        CMSProcessableFile data = (CMSProcessableFile) processable;
        cmsSigned = gen.generate(data, encapsulate);
      }
      else {
        throw new CmsSignerException("Unsupported content: " + processable.getClass().getName());
      }
      return cmsSigned;
    }
    catch (InvalidAlgorithmParameterException ex) {
      throw new CmsSignerException(ex);
    }
    catch (NoSuchAlgorithmException ex) {
      throw new CmsSignerException(ex);
    }
    catch (NoSuchProviderException ex) {
      throw new CmsSignerException(ex);
    }
    catch (CertStoreException ex) {
      throw new CmsSignerException(ex);
    }
    catch (CMSException ex) {
      throw new CmsSignerException(ex);
    }
    catch (OperatorCreationException ex) {
      throw new CmsSignerException(ex);
    }
    catch (CertificateEncodingException ex) {
      throw new CmsSignerException(ex);
    }

  }

  /**
   * Es wird im Zertifikat nach allen Teilnehmern gesucht und bei allen in den Signer-Infos dann nach einem Zertifikat.
   * Wenn ein zugehoeriges Zertifikat gefunden wird wird mit diesem die Signatur
   * nachgerechnet. Wenn positive Verifikationszeichen nur eins der Signer-Infos enthaelt wird true zurueckgegeben.
   */
  public static boolean verify(CMSSignedData signedData) throws CmsSignerException {

    // Null original means the content must be embedded in signedData, otherwise message-digest
    // checks fail.
    return verify(signedData, null);
  }

  /**
   * Wenn das signierte Objekt von original unterschieden ist da es versteckt im p7 steckt, so muss dieses als Argument mituebergeben werden, andernfall wird von einem detached
   * Signatur ausgegangen.
   * <p/>
   * Es wird im Zertifikat nach allen Teilnehmern gesucht und bei allen in den Signer-Infos dann nach einem Zertifikat.
   * Wenn ein zugehoeriges Zertifikat gefunden wird wird mit diesem die Signatur
   * nachgerechnet. Wenn positive Verifikationszeichen nur eins der Signer-Infos enthaelt wird true zurueckgegeben.
   */
  public static boolean verify(CMSSignedData signedData, byte[] original) throws CmsSignerException {

    try {
      //poor mans switch between detached and attached content
      SignerInformationStore signers;
      Store certificates;
      // With original bytes given, the encoded signed data is parsed again with those bytes as its
      // content, so digests are computed over them.
      if (original != null) {
        CMSTypedStream cts = new CMSTypedStream(new ByteArrayInputStream(original));

        CMSSignedDataParser parser = new CMSSignedDataParser(new BcDigestCalculatorProvider(), cts, signedData.getEncoded());

        // the signed content has to be read completely before the signer infos can be evaluated
        IOUtils.toByteArray(parser.getSignedContent().getContentStream());

        signers = parser.getSignerInfos();
        certificates = parser.getCertificates();
      }
      else {
        signers = signedData.getSignerInfos();
        certificates = signedData.getCertificates();

      }
      // Signers are checked in turn and the first successful verification returns true. A signer
      // whose certificate is absent is skipped.
      Collection c = signers.getSigners();
      Iterator it = c.iterator();

      while (it.hasNext()) {
        SignerInformation signer = (SignerInformation) it.next();
        Collection certCollection = certificates.getMatches(signer.getSID());
        // a signer whose certificate the signed data does not carry cannot be checked
        if (certCollection.isEmpty()) {
          continue;
        }
        Iterator certIt = certCollection.iterator();

        // Only the first certificate matching the signer id is tried, even if several match.
        X509CertificateHolder certHolder = (X509CertificateHolder) certIt.next();
        try {
          if (signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build(certHolder))) {
            return true;
          }
        }
        catch (CMSException ex) {
          // A digest mismatch counts as a failed check for this signer and the loop moves on. Any
          // other CMS error escapes and is wrapped below.
          if (!ex.getMessage().equals("message-digest attribute value does not match calculated value")) {
            throw ex;
          }
        }
        catch (OperatorCreationException ex) {
          // Verifier-building and certificate failures are logged and the next signer is tried.
          Logger.getLogger(CmsSignerB.class.getName()).log(Level.SEVERE, null, ex);
        }
        catch (CertificateException ex) {
          Logger.getLogger(CmsSignerB.class.getName()).log(Level.SEVERE, null, ex);
        }
      }
      // False also results when there are no signers or none has a matching certificate.
      return false;
    }
    catch (CMSException ex) {
      throw new CmsSignerException(ex);
    }
    catch (IOException ex) {
      throw new CmsSignerException(ex);
    }

  }

  /**
   * Parses the encoded bytes into signed data, wrapping a parse failure with a message.
   */
  public static CMSSignedData convert(byte[] data) throws CmsSignerException {
    try {
      return new CMSSignedData(data);
    }
    catch (CMSException ex) {
      throw new CmsSignerException("Unable to convert byte array to CMSSignedData.", ex);
    }
  }

  public static byte[] convert(CMSSignedData data) throws CmsSignerException {
    try {
      return data.getEncoded();
    }
    catch (IOException ex) {
      throw new CmsSignerException("Unable to convert CMSSignedData to byte array.", ex);
    }
  }

}
