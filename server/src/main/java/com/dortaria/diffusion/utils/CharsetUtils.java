package com.dortaria.diffusion.utils;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Character set constants and conversions.
 */
public final class CharsetUtils {

    /**
     * The UTF-8 character set.
     */
    public static final Charset UTF8 = StandardCharsets.UTF_8;

    private CharsetUtils() {
    }

    /**
     * @param s the text
     * @return the text encoded as US-ASCII
     */
    public static byte[] stringToASCII(String s) {
        return s.getBytes(StandardCharsets.US_ASCII);
    }

    /**
     * @param bytes US-ASCII text
     * @return the decoded text
     */
    public static String asciiToString(byte[] bytes) {
        return new String(bytes, StandardCharsets.US_ASCII);
    }

    /**
     * @param s the text
     * @return the text encoded as UTF-8
     */
    public static byte[] stringToBytesUTF8(String s) {
        return s.getBytes(UTF8);
    }

    /**
     * @param bytes UTF-8 text
     * @return the decoded text
     */
    public static String bytesUTF8ToString(byte[] bytes) {
        return new String(bytes, UTF8);
    }
}
