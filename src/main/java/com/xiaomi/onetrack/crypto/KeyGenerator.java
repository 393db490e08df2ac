package com.xiaomi.onetrack.crypto;

public final class KeyGenerator {
    private KeyGenerator() {
    }

    /** 16 characters make an AES-128 key, 32 an AES-256 one. */
    public static String generate(String seed, boolean shortKey) {
        // The hex digest has 64 characters, so both lengths fit, and the key bytes are hex
        // characters only.
        return HashUtil.hash(seed).substring(0, shortKey ? 16 : 32);
    }
}
