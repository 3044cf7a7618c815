/*
 * Shared CMS helpers. One builds a collection CertStore from a keystore chain, and another picks
 * the signer certificate as the first entry of that chain. A third reads a signed attribute that
 * must occur once with one value, and the last pair converts signed data to and from bytes.
 * CmsSigner uses the store and signer-certificate helpers when signing, and CmsVerifier uses the
 * attribute reader for message-digest and caller attributes.
 */
package ch.admin.suis.security.tools.pkcs7;

import ch.admin.suis.security.tools.keystore.SignerKeystore;
import ch.admin.suis.security.tools.util.CertificateChainException;
import ch.admin.suis.security.tools.util.CertificateChainUtil;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertStore;
import java.security.cert.Certificate;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;

public final class CmsSignerUtil {

  private CmsSignerUtil() {
  }

  public static CertStore createCertStore(SignerKeystore sk) throws CmsSignerException {
    return createCertStore(sk.getCertificateChain());
  }

  /**
   * Every entry is cast to X509Certificate before the store is built with the default provider. An
   * empty chain gives an empty store.
   */
  public static CertStore createCertStore(Certificate[] certChain) throws CmsSignerException {
    try {
      List<X509Certificate> certList = new ArrayList<X509Certificate>();
      for (Certificate cert : certChain) {
        certList.add((X509Certificate) cert);
      }

      return CertStore.getInstance("Collection", new CollectionCertStoreParameters(certList));
    }
    catch (InvalidAlgorithmParameterException ex) {
      throw new CmsSignerException(ex);
    }
    catch (NoSuchAlgorithmException ex) {
      throw new CmsSignerException(ex);
    }
  }

  /**
   * @return the first certificate of the key store's certificate chain
   */
  public static X509Certificate getSignerCertificate(SignerKeystore sk) throws CertificateChainException {
    // Relies on the chain listing the signer certificate first, after
    // CertificateChainUtil.convert.
    return CertificateChainUtil.convert(sk.getCertificateChain()).get(0);
  }

  /**
   * @return null if the attribute is not present as signed attribute, otherwise its single value
   * @throws CmsSignerException if the attribute is present as unsigned attribute, has more than one value
   *                            or occurs more than once in the signed attributes
   */
  public static ASN1Primitive getSingleValuedSignedAttribute(ASN1ObjectIdentifier attrOID, SignerInformation info) throws CmsSignerException {

    // The unsigned table is checked first, so an attribute that also appears unsigned is rejected
    // even if a valid signed copy exists.
    AttributeTable unsignedAttrTable = info.getUnsignedAttributes();
    if ((unsignedAttrTable != null) && (unsignedAttrTable.getAll(attrOID).size() > 0)) {
      throw new CmsSignerException("The OID " + attrOID.getId() + " attribute MUST NOT be an unsigned attribute");
    }

    AttributeTable signedAttrTable = info.getSignedAttributes();

    if (signedAttrTable == null) {
      return null;
    }

    // Zero instances give null, and one instance with one value returns that value. One instance
    // with two values throws, and two instances of the attribute throw too.
    ASN1EncodableVector v = signedAttrTable.getAll(attrOID);
    switch (v.size()) {
      case 0:
        return null;
      case 1:
        Attribute t = (Attribute) v.get(0);
        ASN1Set attrValues = t.getAttrValues();
        if (attrValues.size() != 1) {
          throw new CmsSignerException("An OID " + attrOID.getId() + " attribute MUST have a single attribute value");
        }

        // The value is returned as a bare primitive; callers cast it to the type they expect, such
        // as an octet string for message-digest.
        return attrValues.getObjectAt(0).toASN1Primitive();
      default:
        throw new CmsSignerException("The SignedAttributes in a signerInfo MUST NOT include multiple instances of the OID"
                + attrOID.getId() + " attribute");

    }
  }

  /**
   * Parses encoded signed data; a parse failure is wrapped with a message.
   */
  public static CMSSignedData convert(byte[] data) throws CmsSignerException {
    try {
      return new CMSSignedData(data);
    }
    catch (CMSException ex) {
      throw new CmsSignerException("Unable to convert byte array to CMSSignedData.", ex);
    }
  }

  /**
   * Returns the encoding of the signed data, rethrowing an encoding failure as CmsSignerException.
   */
  public static byte[] convert(CMSSignedData data) throws CmsSignerException {
    try {
      return data.getEncoded();
    }
    catch (IOException ex) {
      throw new CmsSignerException("Unable to convert CMSSignedData to byte array.", ex);
    }
  }

}
