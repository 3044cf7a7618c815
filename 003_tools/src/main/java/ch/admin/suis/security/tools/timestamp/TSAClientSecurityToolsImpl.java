package ch.admin.suis.security.tools.timestamp;

import com.lowagie.text.pdf.PdfPKCS7;
import com.lowagie.text.pdf.TSAClient;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.oiw.OIWObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.tsp.TSPException;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampRequestGenerator;
import org.bouncycastle.tsp.TimeStampResponse;
import org.bouncycastle.tsp.TimeStampToken;

/**
 * RFC 3161 client of one timestamp authority, over HTTP POST. The message imprint is a SHA-1 digest
 * (as TSAUtil and TimestampVerification compute it). Also the TSAClient that PdfSigner hands to
 * the PDF library.
 */
public class TSAClientSecurityToolsImpl implements TSAClient {

    private static final Logger LOGGER = Logger.getLogger(TSAClientSecurityToolsImpl.class);

    /** OID of the signature timestamp attribute (id-aa-signatureTimeStampToken). */
    public static final ASN1ObjectIdentifier TSA_IDENTIFIER = PKCSObjectIdentifiers.id_aa_signatureTimeStampToken;

    /**
     * This is the space in bytes that the PDF library expects the token to need.
     */
    private static final int TOKEN_SIZE_ESTIMATE = 4096;

    private final TimestampConfiguration config;

    public TSAClientSecurityToolsImpl(TimestampConfiguration config) {
        this.config = config;
    }

    @Override
    public int getTokenSizeEstimate() {
        return TOKEN_SIZE_ESTIMATE;
    }

    /**
     * Called by PdfPKCS7 with the SHA-1 digest of the signature value.
     */
    @Override
    public byte[] getTimeStampToken(PdfPKCS7 caller, byte[] imprint) throws Exception {
        // PdfPKCS7 embeds the DER bytes of the token, not the whole TSA response.
        return requestTimeStampToken(imprint).getEncoded();
    }

    /**
     * @param imprint SHA-1 digest of the data to timestamp
     * @return the token, checked against the request
     * @throws IOException if the server cannot be reached or answers with an error
     * @throws TSPException if the response does not answer the request
     */
    public TimeStampToken requestTimeStampToken(byte[] imprint) throws IOException, TSPException {
        TimeStampRequestGenerator generator = new TimeStampRequestGenerator();
        // Asks the TSA to put its certificate into the token, so the token can be checked on its
        // own.
        generator.setCertReq(true);
        // A fresh random nonce lets validate reject a response that was made for another request.
        BigInteger nonce = BigInteger.valueOf(new SecureRandom().nextLong());
        // The imprint must be a SHA-1 digest, because the request declares SHA-1.
        TimeStampRequest request = generator.generate(OIWObjectIdentifiers.idSHA1, imprint, nonce);

        LOGGER.debug("Requesting timestamp from " + config.getTimeStampingAuthorityURL());
        HttpURLConnection connection = (HttpURLConnection) new URL(config.getTimeStampingAuthorityURL()).openConnection();
        // The timeout is in milliseconds and applies separately to connecting and to each read; 0
        // waits without limit.
        connection.setConnectTimeout(config.getTimeout());
        connection.setReadTimeout(config.getTimeout());
        connection.setDoOutput(true);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "application/timestamp-query");
        // The Basic header is sent only when both account and password are non-empty; otherwise no
        // credentials go out.
        if (StringUtils.isNotEmpty(config.getTimeStampingAuthorityAccount())
                && StringUtils.isNotEmpty(config.getTimeStampingAuthorityPassword())) {
            // For example, account "a" and password "b" give "Basic YTpi".
            String credentials = config.getTimeStampingAuthorityAccount() + ":" + config.getTimeStampingAuthorityPassword();
            connection.setRequestProperty("Authorization",
                    "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
        }
        try (OutputStream out = connection.getOutputStream()) {
            out.write(request.getEncoded());
        }
        // A non-200 answer fails here with its status, before any body is parsed.
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
            throw new IOException("TSA answered HTTP " + connection.getResponseCode() + " "
                    + connection.getResponseMessage());
        }
        byte[] answer;
        try (InputStream in = connection.getInputStream()) {
            answer = IOUtils.toByteArray(in);
        }
        TimeStampResponse response = new TimeStampResponse(answer);
        // Throws TSPException if the token does not match the request, for example in nonce or
        // imprint.
        response.validate(request);
        TimeStampToken token = response.getTimeStampToken();
        // A refusal carries no token and can pass validate, so it is reported here with the
        // server's status text.
        if (token == null) {
            throw new TSPException("TSA refused the request: " + response.getStatusString());
        }
        return token;
    }
}
