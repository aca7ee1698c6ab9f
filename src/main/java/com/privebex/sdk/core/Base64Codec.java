/*
 * Converts between bytes and standard-alphabet Base64 text, padding output with '='. A null input
 * encodes to "" and decodes to an empty array. decode drops only trailing '=' and throws
 * IllegalArgumentException on any other character outside the alphabet, including whitespace, '-',
 * '_' and '=' before the end.
 */
package com.privebex.sdk.core;

/**
 * Minimal standard-alphabet Base64 codec shared across sdk-core.
 */
public final class Base64Codec {
    private Base64Codec() {
    }

    private static final char[] ENCODE_TABLE =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();

    public static String encode(byte[] bytes) {
        if (bytes == null) {
            return "";
        }
        // The capacity is exact: four characters for each started group of three bytes, so 4 bytes
        // give (6/3)*4 = 8.
        StringBuilder sb = new StringBuilder(((bytes.length + 2) / 3) * 4);
        int i = 0;
        int length = bytes.length;
        // Full three-byte groups become four characters each. One or two leftover bytes are
        // handled below.
        while (i + 2 < length) {
            int chunk = ((bytes[i] & 0xFF) << 16)
                    | ((bytes[i + 1] & 0xFF) << 8)
                    | (bytes[i + 2] & 0xFF);
            sb.append(ENCODE_TABLE[(chunk >> 18) & 0x3F]);
            sb.append(ENCODE_TABLE[(chunk >> 12) & 0x3F]);
            sb.append(ENCODE_TABLE[(chunk >> 6) & 0x3F]);
            sb.append(ENCODE_TABLE[chunk & 0x3F]);
            i += 3;
        }
        int remaining = length - i;
        // A single leftover byte gives two characters plus "=="; for example, 0x4D takes index 19
        // ('T') from its top six bits and 16 ('Q') from the rest, giving "TQ==".
        if (remaining == 1) {
            int chunk = (bytes[i] & 0xFF) << 16;
            sb.append(ENCODE_TABLE[(chunk >> 18) & 0x3F]);
            sb.append(ENCODE_TABLE[(chunk >> 12) & 0x3F]);
            sb.append("==");
        } else if (remaining == 2) {
            int chunk = ((bytes[i] & 0xFF) << 16) | ((bytes[i + 1] & 0xFF) << 8);
            sb.append(ENCODE_TABLE[(chunk >> 18) & 0x3F]);
            sb.append(ENCODE_TABLE[(chunk >> 12) & 0x3F]);
            sb.append(ENCODE_TABLE[(chunk >> 6) & 0x3F]);
            sb.append('=');
        }
        return sb.toString();
    }

    public static byte[] decode(String value) {
        if (value == null) {
            return new byte[0];
        }
        int end = value.length();
        // Trailing '=' padding carries no data.
        while (end > 0 && value.charAt(end - 1) == '=') {
            end--;
        }
        // Each character carries 6 bits, so "TQ" (end 2) yields 12/8 rounded down, one byte. The
        // leftover bits are dropped.
        int outputLength = (end * 3) / 4;
        byte[] output = new byte[outputLength];
        int bitBuffer = 0;
        int bitCount = 0;
        int writeIndex = 0;
        for (int i = 0; i < end; i++) {
            int index = decodeChar(value.charAt(i));
            if (index < 0) {
                throw new IllegalArgumentException("invalid base64 char at " + i);
            }
            // On long input, high bits shift out of the int. Only the low bitCount+8 bits are ever
            // read, so the overflow has no effect.
            bitBuffer = (bitBuffer << 6) | index;
            bitCount += 6;
            if (bitCount >= 8) {
                bitCount -= 8;
                // Continuing "TQ": after 'Q' the buffer holds 1232 with 12 bits, so 1232 >> 4 = 77
                // = 0x4D is written and 4 bits remain.
                output[writeIndex++] = (byte) ((bitBuffer >> bitCount) & 0xFF);
            }
        }
        return output;
    }

    private static int decodeChar(char c) {
        if (c >= 'A' && c <= 'Z') return c - 'A';
        if (c >= 'a' && c <= 'z') return c - 'a' + 26;
        if (c >= '0' && c <= '9') return c - '0' + 52;
        if (c == '+') return 62;
        if (c == '/') return 63;
        // Returns -1 for any character outside the 64-symbol alphabet, and decode turns that into
        // an IllegalArgumentException.
        return -1;
    }
}
