package com.dortaria.diffusion.utils.string;

import java.nio.ByteBuffer;

/**
 * String helpers.
 */
public final class StringUtils {

    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    private StringUtils() {
    }

    /**
     * @param s a string, may be null
     * @return true if {@code s} is null or empty
     */
    public static boolean isNullOrEmpty(String s) {
        return s == null || s.isEmpty();
    }

    /**
     * Appends bytes as hexadecimal, two characters per byte.
     *
     * @param sb the builder
     * @param bytes the bytes
     * @param offset the index of the first byte
     * @param length the number of bytes
     */
    public static void appendHex(StringBuilder sb, byte[] bytes, int offset, int length) {
        for (int i = offset; i < offset + length; i++) {
            appendHex(sb, bytes[i]);
        }
    }

    /**
     * Appends bytes of a buffer as hexadecimal, two characters per byte. The buffer's position
     * is not changed.
     *
     * @param sb the builder
     * @param buffer the buffer
     * @param offset the absolute index of the first byte
     * @param length the number of bytes
     */
    public static void appendHex(StringBuilder sb, ByteBuffer buffer, int offset, int length) {
        for (int i = offset; i < offset + length; i++) {
            appendHex(sb, buffer.get(i));
        }
    }

    private static void appendHex(StringBuilder sb, byte b) {
        sb.append(HEX[(b >> 4) & 0xF]).append(HEX[b & 0xF]);
    }
}
