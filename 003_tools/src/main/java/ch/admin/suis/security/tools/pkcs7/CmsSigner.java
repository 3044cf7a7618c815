/*
 * Produces detached CMS signatures over a SHA-256 hash of the caller's data. Every sign overload
 * turns its input (text as UTF-8, a file's bytes or raw bytes) into that hash and hands it to
 * signDetached, which builds the signature around the hash instead of the content. The signed
 * attributes carry the hash as message-digest, the data content type and any extra caller
 * attributes; constructCmsSignedAttributes can build those from dotted OID strings mapped to text.
 * The signer certificate and the full chain both come from the SignerKeystore through
 * CmsSignerUtil. The result holds no content, so a verifier must supply the data or its hash
 * separately.
 */
package ch.admin.suis.security.tools.pkcs7;

import ch.admin.suis.security.tools.exception.SecurityToolsException;
import ch.admin.suis.security.tools.keystore.SignerKeystore;
import ch.admin.suis.security.tools.util.CertificateChainException;
import ch.admin.suis.security.tools.util.HashUtil;

import com.sun.org.apache.xerces.internal.impl.xpath.regex.RegularExpression;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.Security;
import java.security.cert.CertStore;
import java.security.cert.CertStoreException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cms.CMSAbsentContent;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.DefaultSignedAttributeTableGenerator;
import org.bouncycastle.cms.SignerInfoGeneratorBuilder;
import org.bouncycastle.crypto.util.PrivateKeyFactory;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.DefaultDigestAlgorithmIdentifierFinder;
import org.bouncycastle.operator.DefaultSignatureAlgorithmIdentifierFinder;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.bc.BcDigestCalculatorProvider;
import org.bouncycastle.operator.bc.BcRSAContentSignerBuilder;
import org.bouncycastle.util.Store;

public final class CmsSigner {

  private CmsSigner() {
  }

  public static CMSSignedData sign(SignerKeystore keystore, String data) throws CertificateChainException, SecurityToolsException {
    return sign(keystore, data.getBytes(StandardCharsets.UTF_8));
  }

  /**
   * The whole file is read into memory before hashing, and a read failure is rethrown as
   * CmsSignerException.
   */
  public static CMSSignedData sign(SignerKeystore keystore, File file) throws CertificateChainException, SecurityToolsException {
    byte[] data;
    try {
      data = FileUtils.readFileToByteArray(file);
      return sign(keystore, data);
    }
    catch (IOException ex) {
      throw new CmsSignerException(ex);
    }
  }

  /**
   * The bytes are hashed with HashUtil.calcSHA256 and only that hash reaches signDetached, so the
   * content itself never enters the signed data.
   */
  public static CMSSignedData sign(SignerKeystore keystore, byte[] data) throws CertificateChainException, SecurityToolsException {
    byte[] hash = HashUtil.calcSHA256(data);
    return signDetached(keystore, hash);
  }

  /**
   * @param keystore         - the signer key store to be used for signing
   * @param data             - the data to be signed - represents the data to be hashed, the hash is calculated
   * @param signedAttributes - additional signed attributes to be added to the signature
   */
  public static CMSSignedData sign(SignerKeystore keystore, byte[] data, Map<ASN1ObjectIdentifier, DERSet> signedAttributes) throws CertificateChainException, SecurityToolsException {
    byte[] hash = HashUtil.calcSHA256(data);
    return signDetached(keystore, hash, signedAttributes);
  }

  /**
   * An empty map means only the message-digest and content-type attributes are signed.
   */
  public static CMSSignedData signDetached(SignerKeystore keystore, byte[] hash) throws CmsSignerException, CertificateChainException {
    return signDetached(keystore, hash, new HashMap<ASN1ObjectIdentifier, DERSet>());
  }

  /**
   * Each key must pass isLegalOID, and each value is encoded with the platform default charset
   * into an octet string inside a one-element DER set. An empty map yields an empty result. The
   * first illegal key aborts the whole call with IllegalArgumentException, so no partial map is
   * returned.
   */
  public static Map<ASN1ObjectIdentifier, DERSet> constructCmsSignedAttributes(Map<String, String> attributes) throws IllegalArgumentException {

    Map<ASN1ObjectIdentifier, DERSet> cmsAttributes = new HashMap<ASN1ObjectIdentifier, DERSet>(attributes.size());

    for (String key : attributes.keySet()) {
      if (!isLegalOID(key)) {
        throw new IllegalArgumentException(key + " is not a legal OID. Use something like: 1.2.3.4.5");
      }
      cmsAttributes.put(
              new ASN1ObjectIdentifier(key),
              new DERSet(new DEROctetString(attributes.get(key).getBytes())));
    }

    return cmsAttributes;
  }

  /**
   * The pattern asks for digit groups joined by dots: "1.2.3.4.5" matches, while "12" (no dot) and
   * "abc" do not.
   */
  static boolean isLegalOID(String oid) {
    RegularExpression re = new RegularExpression("(\\d+\\.)+\\d+");
    return re.matches(oid);
  }

  public static CMSSignedData signDetached(SignerKeystore keystore, byte[] hash, Map<ASN1ObjectIdentifier, DERSet> signedAttributes) throws CmsSignerException, CertificateChainException {
    try {
      // The provider is added on every call, but Security.addProvider does nothing and returns -1
      // when a provider of that name is already installed.
      Security.addProvider(new BouncyCastleProvider());

      CMSSignedDataGenerator gen = new CMSSignedDataGenerator();

      // The caller's hash goes straight into message-digest. The content is absent, so this signed
      // attribute is what ties the signature to the data.
      Attribute attr = new Attribute(CMSAttributes.messageDigest,
              new DERSet(new DEROctetString(hash)));

      Attribute attrcontentType = new Attribute(CMSAttributes.contentType, new DERSet(CMSObjectIdentifiers.data));

      ASN1EncodableVector v = new ASN1EncodableVector();
      v.add(attr);
      v.add(attrcontentType);

      // Caller attributes are appended after the two standard ones, and all of them become the
      // signed attribute table below.
      if (signedAttributes != null) {
        for (ASN1ObjectIdentifier key : signedAttributes.keySet()) {
          v.add(new Attribute(key, signedAttributes.get(key)));
        }
      }

      //first one is a sender certificate
      X509Certificate signCert = CmsSignerUtil.getSignerCertificate(keystore);

      // The algorithm is fixed to SHA256withRSA, so the keystore's private key must be RSA. The
      // digest algorithm is derived from it on the next statements.
      AlgorithmIdentifier signatureAlgorithm = new DefaultSignatureAlgorithmIdentifierFinder().find("SHA256withRSA");
      // create the generator for creating an signed attribute vector
      SignerInfoGeneratorBuilder builder = new SignerInfoGeneratorBuilder(new BcDigestCalculatorProvider())
              .setSignedAttributeGenerator(new DefaultSignedAttributeTableGenerator(new AttributeTable(v)));

      // The JCA private key is rebuilt from its encoded form into a lightweight BouncyCastle key,
      // because BcRSAContentSignerBuilder needs one.
      gen.addSignerInfoGenerator(
              builder.build(new BcRSAContentSignerBuilder(signatureAlgorithm, new DefaultDigestAlgorithmIdentifierFinder().find(signatureAlgorithm)).build(
                      PrivateKeyFactory.createKey(keystore.getPrivateKey().getEncoded())),
                      new JcaX509CertificateHolder(signCert)));

      // Passing null to getCertificates selects every certificate, so the whole keystore chain is
      // embedded alongside the signer.
      CertStore certStore = CmsSignerUtil.createCertStore(keystore);

      Collection<? extends Certificate> certificates = certStore.getCertificates(null);
      Store certs = new JcaCertStore(certificates);

      gen.addCertificates(certs);

      // The false flag together with CMSAbsentContent gives a detached structure with no
      // encapsulated content.
      return gen.generate(new CMSAbsentContent(), false);
    }
    catch (CertStoreException ex) {
      // All checked failures from building and encoding are wrapped in CmsSignerException.
      throw new CmsSignerException(ex);
    }
    catch (CMSException ex) {
      throw new CmsSignerException(ex);
    }
    catch (CertificateEncodingException ex) {
      throw new CmsSignerException(ex);
    }
    catch (OperatorCreationException ex) {
      throw new CmsSignerException(ex);
    }
    catch (IOException ex) {
      throw new CmsSignerException(ex);
    }

  }

}
