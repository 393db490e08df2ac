/*
 * getMD5Bytes gives the raw 16-byte MD5 digest and getMD5Hex renders it as 32 lowercase hex
 * characters.
 */
package com.xiaomi.gamecenter.sdk.utils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class MD5 {
    private MD5() {
    }

    public static byte[] getMD5Bytes(byte[] data) {
        try {
            return MessageDigest.getInstance("MD5").digest(data);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String getMD5Hex(byte[] data) {
        StringBuilder builder = new StringBuilder();
        for (byte b : getMD5Bytes(data)) {
            // A negative byte prints as its unsigned value, so -1 becomes ff and each byte takes
            // two places.
            builder.append(String.format("%02x", b));
        }
        return builder.toString();
    }
}
