package mimo_1011.text.cipher;

import java.nio.charset.StandardCharsets;

public final class StringCipher {
    private StringCipher() {
    }

    /** XORs each byte with the key's characters in turn; an empty key leaves the bytes as they are. */
    public static String decode(byte[] data, String key) {
        byte[] out = new byte[data.length];
        for (int i = 0; i < data.length; i++) {
            // Key characters are used in turn by index. With a 3-character key, byte 4 uses key
            // character 1 (4 % 3). Only the low 8 bits of each character take part.
            out[i] = key.isEmpty() ? data[i] : (byte) (data[i] ^ key.charAt(i % key.length()));
        }
        // Bytes that are not valid UTF-8 become replacement characters.
        return new String(out, StandardCharsets.UTF_8);
    }

    public static String decrypt(byte[] data, String key) {
        // XOR undoes itself, so decrypting is the same operation as decoding.
        return decode(data, key);
    }
}
