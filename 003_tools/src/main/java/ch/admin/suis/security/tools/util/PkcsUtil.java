package ch.admin.suis.security.tools.util;

import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;

/**
 * Utility class for PKCS.
 */
public final class PkcsUtil {

    public static final String BEGIN_PKCS7 = "-----BEGIN PKCS7-----";
    public static final String END_PKCS7 = "-----END PKCS7-----";

    public static final String BEGIN_CERT = "-----BEGIN CERTIFICATE-----";
    public static final String END_CERT = "-----END CERTIFICATE-----";

    public static final int LINE_LENGTH = 64;

    private PkcsUtil() {
    }

    /**
     * Converts an array of <code>java.security.cert.Certificate</code> to a concatenated string of PEM formatted X509 certificates. Order of certificates in
     * output string corresponds to order of certificates in input array.
     *
     * @param certificates The certificates to convert.
     * @return String containing list of converted certificates
     * @throws CertificateEncodingException if an encoding error occurs
     */
    public static String convertPemX509(Certificate[] certificates) throws CertificateEncodingException {
        StringBuilder sb = new StringBuilder();
        for (Certificate cert : certificates) {
            // Each certificate is followed by a newline, so the result ends with one. An empty
            // array gives an empty string.
            sb.append(convertDerToPemX509(cert.getEncoded())).append("\n");
        }
        return sb.toString();
    }

    /**
     * Converts DER encoded data to a PEM formatted certificate.
     *
     * @param data The binary data.
     * @return The Pem DER encoded certificate.
     */
    public static String convertDerToPemX509(byte[] data) {
        return convertDerToPem(data, BEGIN_CERT, END_CERT);
    }

    /**
     * Converts DER encoded data to a PEM formatted PKCS7 certificate.
     *
     * @param data The binary data.
     * @return The Pem DER encoded PKCS7 certificate.
     */
    public static String convertDerToPemPkcs7(byte[] data) {
        return convertDerToPem(data, BEGIN_PKCS7, END_PKCS7);
    }

    /**
     * Converts a PEM formatted PKCS7 certificate to DER encoded data.
     *
     * @param data The pem formatted PKCS7 certificate to convert.
     * @return The DER encoded data.
     */
    public static byte[] convertPemPkcs7ToDer(String data) {
        return convertPemToDer(data, BEGIN_PKCS7, END_PKCS7);
    }

    public static String convertDerToPem(byte[] data, String beginTag, String endTag) {
        StringBuilder sb = new StringBuilder(Base64Util.encode(data));
        // break the Base64 text into lines; counter accounts for the newlines already inserted
        for (int i = LINE_LENGTH, counter = 0; i < (sb.length() - counter); counter++, i += LINE_LENGTH) {
            sb.insert(i + counter, "\n");
        }

        sb.insert(0, beginTag + "\n");
        // The end tag gets no trailing newline; callers joining several blocks add their own.
        sb.append("\n").append(endTag);

        return sb.toString();
    }

    public static byte[] convertPemToDer(String data, String beginTag, String endTag) {
        // The tags are removed wherever they occur, and any text outside them stays in the Base64
        // input.
        String content = data.replace(beginTag, "");
        content = content.replace(endTag, "");
        // Only LF is removed, so CR or spaces reach Base64Util.decode unchanged.
        content = content.replace("\n", "");
        return Base64Util.decode(content);
    }

}
