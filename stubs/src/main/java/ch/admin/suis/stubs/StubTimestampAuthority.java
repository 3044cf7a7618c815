/*
 * Stand-in for a timestamp authority (RFC 3161), which cannot be had here. It signs tokens for
 * SHA-1 and SHA-256 imprints with a TSA certificate (critical extendedKeyUsage timeStamping) issued
 * by the stand-in root CA, with the real time and serial numbers that increase.
 */
package ch.admin.suis.stubs;

import ch.admin.suis.stubs.StubCertificateAuthority.Credentials;

import java.io.IOException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.concurrent.atomic.AtomicLong;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.oiw.OIWObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.DigestCalculator;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TSPException;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampResponseGenerator;
import org.bouncycastle.tsp.TimeStampTokenGenerator;

/**
 * Answers timestamp queries.
 */
public class StubTimestampAuthority {

    private static final ASN1ObjectIdentifier POLICY = new ASN1ObjectIdentifier("1.3.6.1.4.1.99999.1");
    private static final long DAY = 24L * 60 * 60 * 1000;

    private final Credentials tsa;
    /**
     * Serials count from 1 in each instance and live only in memory. RFC 3161 requires a TSA to
     * keep its serial numbers unique across all its tokens, so two instances of this stub can
     * repeat a serial.
     */
    private final AtomicLong serials = new AtomicLong();

    public StubTimestampAuthority(final StubCertificateAuthority ca) throws GeneralSecurityException {
        tsa = ca.issue("CN=Stand-in TSA,O=Stand-in,C=CH", new KeyUsage(KeyUsage.digitalSignature),
                KeyPurposeId.id_kp_timeStamping, new Date(System.currentTimeMillis() - DAY),
                new Date(System.currentTimeMillis() + 365 * DAY), false);
    }

    public Credentials getCredentials() {
        return tsa;
    }

    /**
     * @param request a DER encoded TimeStampReq
     * @return the DER encoded TimeStampResp: a token, or a rejection for an imprint of another
     *         algorithm
     */
    public byte[] respond(final byte[] request) throws GeneralSecurityException, IOException {
        try {
            final DigestCalculator sha1 = new JcaDigestCalculatorProviderBuilder().build()
                    .get(new AlgorithmIdentifier(OIWObjectIdentifiers.idSHA1));
            final TimeStampTokenGenerator tokens = new TimeStampTokenGenerator(
                    new JcaSimpleSignerInfoGeneratorBuilder().build("SHA256withRSA", tsa.getPrivateKey(),
                            tsa.getCertificate()), sha1, POLICY);
            tokens.addCertificates(new JcaCertStore(Arrays.asList(tsa.getChain())));
            final TimeStampResponseGenerator responses = new TimeStampResponseGenerator(tokens,
                    new HashSet<ASN1ObjectIdentifier>(Arrays.asList(TSPAlgorithms.SHA1, TSPAlgorithms.SHA256)));
            return responses.generate(new TimeStampRequest(request), BigInteger.valueOf(serials.incrementAndGet()),
                    new Date()).getEncoded();
        } catch (OperatorCreationException | TSPException e) {
            throw new GeneralSecurityException(e);
        }
    }
}
