/*
 * Signs a fixed byte string with a test signer keystore through CmsSigner and CmsSignerB and
 * checks each result with the matching verifier. The first test covers a detached signature with
 * one extra signed attribute, read back by OID, and verified from either the content or its
 * SHA-256 hash. The second covers attached and detached signatures, round trips of their encoding,
 * and a signature stripped of its certificates.
 */
package ch.admin.suis.security.tools.pkcs7;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.admin.suis.security.tools.TestData;
import ch.admin.suis.security.tools.keystore.SignerKeystore;
import ch.admin.suis.security.tools.util.HashUtil;

import java.nio.charset.StandardCharsets;
import java.util.Collections;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.util.CollectionStore;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class CmsTest {

    private static final byte[] DATA = "the signed content".getBytes(StandardCharsets.UTF_8);
    /**
     * Built once for both tests from the test signer's credentials.
     */
    private static SignerKeystore keystore;

    @BeforeAll
    static void keys() throws Exception {
        keystore = TestData.keystore(TestData.signer());
    }

    @Test
    void detachedSignatureOverAHashWithExtraAttributes() throws Exception {
        // 32 characters or more: the OCTET STRING's length byte is then no longer blank
        String value = "case 42 of the signed attribute values";
        // The keys are dotted OID strings and the values become string attribute values; a key
        // that is not an OID throws IllegalArgumentException, as checked at the end.
        java.util.Map<ASN1ObjectIdentifier, DERSet> attributes =
                CmsSigner.constructCmsSignedAttributes(Collections.singletonMap("1.2.3.4.5", value));
        CMSSignedData signed = CmsSigner.sign(keystore, DATA, attributes);

        assertTrue(CmsVerifier.verify(signed, DATA));
        // verifyDetached takes the SHA-256 hash of the content in place of the content.
        assertTrue(CmsVerifier.verifyDetached(signed, HashUtil.calcSHA256(DATA)));
        assertFalse(CmsVerifier.verify(signed, "other content".getBytes(StandardCharsets.UTF_8)));
        ASN1ObjectIdentifier oid = new ASN1ObjectIdentifier("1.2.3.4.5");
        assertEquals(value, CmsVerifier.getSingleValuedSignedAttributeStringValue(signed, oid));
        assertTrue(CmsVerifier.hasSingleValuedSignedAttribute(signed, oid, value));
        // An OID absent from the signed attributes gives null rather than an exception.
        assertNull(CmsVerifier.getSingleValuedSignedAttributeValue(signed, new ASN1ObjectIdentifier("1.2.3.4.6")));
        assertEquals(TestData.signer().getCertificate(), CmsSignerUtil.getSignerCertificate(keystore));
        // Converting to the other form and back must reproduce the exact DER encoding.
        assertArrayEquals(signed.getEncoded(), CmsSignerUtil.convert(CmsSignerUtil.convert(signed)).getEncoded());

        assertThrows(IllegalArgumentException.class,
                () -> CmsSigner.constructCmsSignedAttributes(Collections.singletonMap("not.an.oid", "x")));
    }

    @Test
    void attachedAndDetachedSignaturesOfTheContent() throws Exception {
        // Signed with true, the content travels inside the signature, so getSignedContent returns
        // DATA.
        CMSSignedData attached = CmsSignerB.sign(keystore, DATA, true);
        assertArrayEquals(DATA, (byte[]) attached.getSignedContent().getContent());
        assertTrue(CmsSignerB.verify(CmsSignerB.convert(CmsSignerB.convert(attached))));

        // The String overload signs the same bytes as DATA, since its detached result verifies
        // against DATA, and after the round trip it carries no content.
        CMSSignedData detached = CmsSignerB.convert(CmsSignerB.convert(
                CmsSignerB.sign(keystore, "the signed content", false)));
        assertNull(detached.getSignedContent());
        assertTrue(CmsSignerB.verify(detached, DATA));
        assertFalse(CmsSignerB.verify(detached, "changed".getBytes(StandardCharsets.UTF_8)));
        // without the signer's certificate there is nothing to check it with
        CMSSignedData withoutCertificates = CMSSignedData.replaceCertificatesAndCRLs(attached,
                new CollectionStore<>(Collections.emptyList()), null, null);
        // With an empty certificate store, verify returns false instead of throwing.
        assertFalse(CmsSignerB.verify(withoutCertificates));
    }
}
