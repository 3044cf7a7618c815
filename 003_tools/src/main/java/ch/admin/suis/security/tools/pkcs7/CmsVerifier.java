package ch.admin.suis.security.tools.pkcs7;

import ch.admin.suis.security.tools.exception.SecurityToolsException;
import ch.admin.suis.security.tools.util.HashUtil;

import java.io.IOException;
import java.security.cert.CertificateException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.util.Store;

/**
 * Verifies detached signatures, as produced by CmsSigner, against a content hash.
 */
public final class CmsVerifier {

  private CmsVerifier() {
  }

  public static boolean verify(CMSSignedData signedData, byte[] original) throws SecurityToolsException {
    // The original must be hashed exactly as CmsSigner.sign(byte[]) did, so pass the same bytes.
    byte[] hash = HashUtil.calcSHA256(original);
    return verifyDetached(signedData, hash);
  }

  /**
   * @param signatureHash the hash compared against the message-digest attribute of each signer
   * @return true if any signer carries a message digest equal to signatureHash and a signature
   *         that verifies with its certificate contained in cmsSignedData
   */
  public static boolean verifyDetached(CMSSignedData cmsSignedData,
                                       byte[] signatureHash) throws CmsSignerException {

    // The data is rebuilt with the given hash registered as the content digest, so the signature
    // check works without the content.
    CMSSignedData signedData = withContentHash(cmsSignedData, signatureHash);
    SignerInformationStore signers = signedData.getSignerInfos();
    Store certificates = signedData.getCertificates();

    Iterator i = signers.getSigners().iterator();

    while (i.hasNext()) {

      SignerInformation signer = (SignerInformation) i.next();

      ASN1Primitive validMessageDigest = CmsSignerUtil.getSingleValuedSignedAttribute(
              CMSAttributes.messageDigest, signer);

      // Signers without a messageDigest are skipped. An unsigned or repeated messageDigest throws
      // instead.
      if (validMessageDigest != null) {

        // A messageDigest value that is not an octet string throws ClassCastException here.
        ASN1OctetString signedMessageDigest = (ASN1OctetString) validMessageDigest;

        // The explicit equality check runs before the signature check. The first signer passing
        // both ends the loop.
        if (Arrays.equals(signatureHash, signedMessageDigest.getOctets()) && isSignatureValid(signer, certificates))
          return true;
      }
    }

    return false;

  }

  private static CMSSignedData withContentHash(CMSSignedData cmsSignedData, byte[] contentHash) throws CmsSignerException {
    Map<String, byte[]> hashes = new HashMap<String, byte[]>();
    Iterator i = cmsSignedData.getSignerInfos().getSigners().iterator();
    while (i.hasNext()) {
      // The map is keyed by digest algorithm OID, so two SHA-256 signers share one entry. Every
      // algorithm gets the same hash regardless of its length.
      hashes.put(((SignerInformation) i.next()).getDigestAlgOID(), contentHash);
    }
    try {
      return new CMSSignedData(hashes, cmsSignedData.getEncoded());
    }
    catch (CMSException ex) {
      throw new CmsSignerException(ex);
    }
    catch (IOException ex) {
      throw new CmsSignerException(ex);
    }
  }

  private static boolean isSignatureValid(SignerInformation signer, Store certificates) {
    // Every certificate matching the signer identifier is tried, not only the first.
    Iterator certIt = certificates.getMatches(signer.getSID()).iterator();
    while (certIt.hasNext()) {
      X509CertificateHolder certHolder = (X509CertificateHolder) certIt.next();
      try {
        if (signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build(certHolder))) {
          return true;
        }
      }
      catch (CMSException ex) {
        // signature does not verify with this certificate
      }
      catch (OperatorCreationException ex) {
        // signature does not verify with this certificate
      }
      catch (CertificateException ex) {
        // signature does not verify with this certificate
      }
    }
    return false;
  }

  /**
   * Ueberprueft ob das signedData-Objekt ein signedAttribute mit dem Wert signedAttributeValue enthaelt.
   *
   * @param oid the ObjectId of the signed attribute
   */
  public static boolean hasSingleValuedSignedAttribute(CMSSignedData cmsSignedData, ASN1ObjectIdentifier oid, String signedAttributeValue)
          throws CmsSignerException {
    // A null signedAttributeValue throws NullPointerException. A missing attribute gives false.
    return signedAttributeValue.equals(getSingleValuedSignedAttributeStringValue(cmsSignedData, oid));

  }

  /**
   * Liefert den Wert des SignedAttribute-Wertes mit dem spezifizierten Namen zurueck. Wenn das signedData-Objekt kein signedAttribute mit dem entsprechenden Namen enthaelt,
   * so wird null zurueckgegeben.
   *
   * @param cmsSignedData - the CMS Signed Data object containing the single values signed attribute with the OID containing the DEROctetString object
   * @param oid           - the OID to be tested - only DERObject=DEROctetString are allowed
   * @return Liefert den Wert des SignedAttribute-Wertes mit dem spezifisierten Namen zurueck. Wenn das signedData-Objekt kein signedAttribute mit dem entsprechenden Namen enthaelt,
   *         so wird null zurueckgegeben.
   * @throws CmsSignerException
   */
  public static String getSingleValuedSignedAttributeStringValue(CMSSignedData cmsSignedData, ASN1ObjectIdentifier oid) throws CmsSignerException {
    ASN1Primitive derObj = getSingleValuedSignedAttributeValue(cmsSignedData, oid);
    if (derObj == null) {
      return null;
    }
    try {
      // The bytes are decoded with the platform default charset. A value that is not an octet
      // string fails the cast and is rethrown as CmsSignerException.
      return new String(((DEROctetString) derObj).getOctets());
    }
    catch (Exception e) {
      throw new CmsSignerException("DER Object with OID " + oid.toString() + " is not of type DEROctetString", e);
    }
  }

  /**
   * Liefert den ersten gefundenen Wert des signierten Attributs mit der angegebenen OID zurueck, oder null.
   *
   * @param cmsSignedData - the CMS Signed Data object containing the single values signed attribute with the OID containing the DERObject
   * @param oid           - the OID of the signed attribute
   */
  public static ASN1Primitive getSingleValuedSignedAttributeValue(CMSSignedData cmsSignedData, ASN1ObjectIdentifier oid) throws CmsSignerException {
    // Returns the first signer's value. Values on later signers are not compared. A signer with an
    // unsigned or repeated instance aborts the search even if a later one is valid.
    SignerInformationStore signerInfoStore = cmsSignedData.getSignerInfos();
    Iterator i = signerInfoStore.getSigners().iterator();
    while (i.hasNext()) {
      SignerInformation signerInfo = (SignerInformation) i.next();
      ASN1Primitive derObj = CmsSignerUtil.getSingleValuedSignedAttribute(oid, signerInfo);
      if (derObj != null) {
        return derObj;
      }
    }
    return null;
  }
}
