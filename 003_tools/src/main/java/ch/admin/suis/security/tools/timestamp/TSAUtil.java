package ch.admin.suis.security.tools.timestamp;

import ch.admin.suis.security.tools.exception.SecurityToolsException;
import ch.admin.suis.security.tools.util.HashUtil;

import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.tsp.TSPException;
import org.bouncycastle.tsp.TimeStampToken;

/**
 * This class encapsulates the usage of a remote TIMESTAMP AUTHORITY (TSA).
 * The hash for a TSA request is calculated with the SHA1 hash algorithm.
 */
public final class TSAUtil {

    private TSAUtil() {
    }

    /**
     * Generates a hash for a TSA request
     * @param cmsSignedData
     * @return hash value
     * @throws TSAClientSecurityToolsException
     * @throws SecurityToolsException
     */
    @SuppressWarnings({"unchecked"})
    public static byte[] generateHashForTsaRequest(CMSSignedData cmsSignedData) throws TSAClientSecurityToolsException, SecurityToolsException {
        SignerInformationStore signers = cmsSignedData.getSignerInfos();
        Iterator i = signers.getSigners().iterator();
        // Only the first signer is hashed; any further signers are ignored.
        if (i.hasNext()) {
            SignerInformation signer = (SignerInformation) i.next();
            // The request imprint is SHA-1 over the signer's signature value, so the timestamp
            // covers the signature, not the content.
            return HashUtil.calcSHA1(signer.getSignature());
        }
        // Reached when the signed data has no signers.
        throw new TSAClientSecurityToolsException("Unable to generate a hash for a TSA request. Missing SignerInformationStore.");
    }

    /**
     * Adds a time stamp as unsigned attribute to the first SignerInfo object
     *
     * @param signedData the original signature
     * @param tok        the token, as returned by the TSA request
     * @return a new signature with a time stamp of signing
     */
    static CMSSignedData addTimeStampToken(CMSSignedData signedData, TimeStampToken tok) throws TSAClientSecurityToolsException {
        try {
            Collection ss = signedData.getSignerInfos().getSigners();
            // Takes the first signer. The store must not be empty, since next() on an empty
            // collection throws NoSuchElementException.
            SignerInformation si = (SignerInformation) ss.iterator().next();

            // create a Attribute object from timeStampToken
            ASN1InputStream asn1InputStream = new ASN1InputStream(tok.getEncoded());
            ASN1Primitive tstDER = asn1InputStream.readObject();
            DERSet ds = new DERSet(tstDER);
            Attribute timeStampAttribute = new Attribute(TSAClientSecurityToolsImpl.TSA_IDENTIFIER, ds);

            ASN1EncodableVector dv = new ASN1EncodableVector();
            dv.add(timeStampAttribute);
            AttributeTable at = new AttributeTable(dv);
            // All unsigned attributes of this signer are replaced by the single timestamp
            // attribute; any earlier ones are dropped.
            si = SignerInformation.replaceUnsignedAttributes(si, at);
            // The new store holds only the timestamped signer.
            ss.clear();
            ss.add(si);
            SignerInformationStore sis = new SignerInformationStore(ss);

            // replace the signers in the signedData object
            return CMSSignedData.replaceSigners(signedData, sis);
        } catch (IOException ex) {
            throw new TSAClientSecurityToolsException(ex);
        }
    }

    /**
     * Extracts a timestamp token from a CMSSignedData object
     *
     * @param signature the signature
     * @return the time stamp token
     */
    public static TimeStampToken extractTimeStampToken(CMSSignedData signature) throws TSAClientSecurityToolsException {
        SignerInformationStore signers = signature.getSignerInfos();
        Collection c = signers.getSigners();
        Iterator it = c.iterator();
        while (it.hasNext()) {
            SignerInformation signer = (SignerInformation) it.next();
            AttributeTable attrs = signer.getUnsignedAttributes();
            // A signer without unsigned attributes ends the search at once, even if a later signer
            // carries a token.
            if (attrs == null) {
                throw new TSAClientSecurityToolsException("The CMSSignedData does not contain any unsigned attributes");
            }
            // search for the correct attribute
            Attribute att = attrs.get(TSAClientSecurityToolsImpl.TSA_IDENTIFIER);
            if (att != null) {
                try {
                    // we found the timestamp, extract it
                    ASN1Encodable dob = att.getAttrValues().getObjectAt(0);
                    CMSSignedData signedData = new CMSSignedData(dob.toASN1Primitive().getEncoded());
                    return new TimeStampToken(signedData);
                } catch (CMSException ex) {
                    throw new TSAClientSecurityToolsException(ex);
                } catch (IOException ex) {
                    throw new TSAClientSecurityToolsException(ex);
                } catch (TSPException ex) {
                    throw new TSAClientSecurityToolsException(ex);
                }
            }
        }
        // Reached when no signer carries the timestamp attribute, including when there are no
        // signers at all.
        throw new TSAClientSecurityToolsException("The CMSSignedData does not contain a timestamp token");
    }

}
