package com.xiaomi.gamecenter.sdk.utils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class HmacSHA1Encryption {
    private HmacSHA1Encryption() {
    }

    /** The SHA-1 digest of the bytes in lowercase hex; callers pass no key, so no keyed MAC is made. */
    public static StringBuilder encrypt(byte[] data) {
        // Null input returns null rather than a digest.
        if (data == null) {
            return null;
        }
        try {
            StringBuilder builder = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(data)) {
                // Each byte prints as two hex digits, so the 20-byte SHA-1 digest gives 40
                // characters.
                builder.append(String.format("%02x", b));
            }
            return builder;
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
