package com.dortaria.diffusion.utils;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

/**
 * Encodes strings straight into streams and buffers, without building byte arrays.
 */
public final class FastEncoder {

    private FastEncoder() {
    }

    /**
     * Writes a string as ASCII, one byte per character. Characters above 0x7F are written as
     * '?'.
     *
     * @param s the string
     * @param out the stream
     * @throws IOException if the stream fails
     */
    public static void asciiEncode(String s, OutputStream out) throws IOException {
        final int length = s.length();
        for (int i = 0; i < length; i++) {
            out.write(ascii(s.charAt(i)));
        }
    }

    /**
     * Writes a string as ASCII, one byte per character. Characters above 0x7F are written as
     * '?'.
     *
     * @param s the string
     * @param buffer the buffer
     */
    public static void asciiEncode(String s, ByteBuffer buffer) {
        final int length = s.length();
        for (int i = 0; i < length; i++) {
            buffer.put((byte) ascii(s.charAt(i)));
        }
    }

    private static int ascii(char c) {
        return c < 0x80 ? c : '?';
    }

    /**
     * @param s the string
     * @return the number of bytes of its UTF-8 encoding
     */
    public static int utf8Length(String s) {
        final int length = s.length();
        int result = 0;
        for (int i = 0; i < length; i++) {
            final char c = s.charAt(i);
            if (c < 0x80) {
                result++;
            }
            else if (c < 0x800) {
                result += 2;
            }
            else if (Character.isHighSurrogate(c) && i + 1 < length &&
                Character.isLowSurrogate(s.charAt(i + 1))) {
                result += 4;
                i++;
            }
            else if (Character.isSurrogate(c)) {
                result++;
            }
            else {
                result += 3;
            }
        }
        return result;
    }

    /**
     * Writes a string as UTF-8. An unpaired surrogate is written as '?', as the JDK encoder does.
     *
     * @param s the string
     * @param buffer the buffer
     */
    public static void utf8Encode(String s, ByteBuffer buffer) {
        final int length = s.length();
        for (int i = 0; i < length; i++) {
            final char c = s.charAt(i);
            if (c < 0x80) {
                buffer.put((byte) c);
            }
            else if (c < 0x800) {
                buffer.put((byte) (0xC0 | c >> 6));
                buffer.put((byte) (0x80 | c & 0x3F));
            }
            else if (Character.isSurrogate(c)) {
                if (Character.isHighSurrogate(c) && i + 1 < length &&
                    Character.isLowSurrogate(s.charAt(i + 1))) {
                    final int cp = Character.toCodePoint(c, s.charAt(++i));
                    buffer.put((byte) (0xF0 | cp >> 18));
                    buffer.put((byte) (0x80 | cp >> 12 & 0x3F));
                    buffer.put((byte) (0x80 | cp >> 6 & 0x3F));
                    buffer.put((byte) (0x80 | cp & 0x3F));
                }
                else {
                    buffer.put((byte) '?');
                }
            }
            else {
                buffer.put((byte) (0xE0 | c >> 12));
                buffer.put((byte) (0x80 | c >> 6 & 0x3F));
                buffer.put((byte) (0x80 | c & 0x3F));
            }
        }
    }
}
