package com.dortaria.diffusion.utils;

/**
 * Base64 encoding with the standard alphabet and padding.
 */
public final class Base64 {

    private Base64() {
    }

    /**
     * @param bytes the bytes
     * @return their Base64 text
     */
    public static String encode(byte[] bytes) {
        return java.util.Base64.getEncoder().encodeToString(bytes);
    }

    /**
     * @param text Base64 text
     * @return the decoded bytes
     * @throws IllegalArgumentException if the text is not valid Base64
     */
    public static byte[] decode(String text) {
        return java.util.Base64.getDecoder().decode(text);
    }
}
