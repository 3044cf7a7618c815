/*
 * Computes SHA-256 or SHA-1 digests of a whole byte array in one call, turning a missing algorithm
 * into SecurityToolsException.
 */
package ch.admin.suis.security.tools.util;

import ch.admin.suis.security.tools.exception.SecurityToolsException;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Digests used by the CMS and timestamp classes.
 */
public final class HashUtil {

    private HashUtil() {
    }

    public static byte[] calcSHA256(byte[] data) throws SecurityToolsException {
        return calc("SHA-256", data);
    }

    public static byte[] calcSHA1(byte[] data) throws SecurityToolsException {
        return calc("SHA-1", data);
    }

    private static byte[] calc(String algorithm, byte[] data) throws SecurityToolsException {
        try {
            // A new MessageDigest for each call keeps callers on different threads from sharing
            // digest state.
            return MessageDigest.getInstance(algorithm).digest(data);
        } catch (NoSuchAlgorithmException ex) {
            throw new SecurityToolsException("Hash algorithm not available: " + algorithm, ex);
        }
    }
}
