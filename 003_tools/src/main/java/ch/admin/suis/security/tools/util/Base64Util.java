package ch.admin.suis.security.tools.util;

import org.bouncycastle.util.encoders.Base64;

/**
 * Base64 for the PEM conversions of PkcsUtil; decoding skips whitespace.
 */
public final class Base64Util {

    private Base64Util() {
    }

    /**
     * The output is a single line without line breaks.
     */
    public static String encode(byte[] data) {
        return Base64.toBase64String(data);
    }

    /**
     * Whitespace and line breaks in the input are skipped.
     */
    public static byte[] decode(String data) {
        return Base64.decode(data);
    }
}
