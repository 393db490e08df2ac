/*
 * Hashes text as UTF-8 with SHA-256, giving the 32-byte digest as 64 lowercase hex characters.
 */
package com.xiaomi.onetrack.crypto;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class HashUtil {
    private HashUtil() {
    }

    /** SHA-256 as lowercase hex. */
    public static String hash(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            // The capacity is the exact output length, two characters per byte.
            StringBuilder hex = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                // A negative byte prints unsigned, so -1 becomes ff and each byte takes two
                // places.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
