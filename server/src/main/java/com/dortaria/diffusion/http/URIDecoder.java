package com.dortaria.diffusion.http;

import com.dortaria.diffusion.io.bytes.IBytesOutputStream;
import com.dortaria.diffusion.io.bytes.IBytesOutputStreamImpl;
import com.dortaria.diffusion.io.http.ParseHTTPException;

/**
 * Helper class for decoding URI.
 *
 */
public final class URIDecoder {
    private URIDecoder() {
        // Non-Instantiatable
    }

    /**
     * Percent-decode a {@link String}; aka URL decoding.
     * <p/>
     * This decoder also handles un-escaped UTF-8 sequences by treating all
     * characters with values >= 128 as literal octets as per RFC 3986.
     *
     * @param s to decoder.
     *
     * @throws ParseHTTPException for malformed input.
     *
     * @return the decoded {@link String}.
     */
    public static String percentDecode(String s) throws ParseHTTPException {
        return percentDecode(s, 0, s.length());
    }

    /**
     * Percent-decode a {@link String} as per RFC3986.
     * <p/>
     * This decoder also handles un-escaped UTF-8 sequences by treating all
     * characters with values >= 128 as literal octets.
     *
     * @param s to decoder.
     * @param start is the start index of input of the string to decoder.
     * @param end is the end index of the input string to decoder.
     *
     * @throws ParseHTTPException for malformed input.
     *
     * @return the decoded {@link String}.
     */
    public static String percentDecode(String s, int start, int end) throws ParseHTTPException {
        // Fast path: when there is no '%' and no char of 0x80 or above, the range is returned as a
        // substring with no buffer work.
        for (int i = start; i < end; i++) {
            final char c = s.charAt(i);

            if (c == '%' ||
                c >= 0x80) {
                return percentDecode(s, start, end, i);
            }
        }

        return s.substring(start, end);
    }

    private static String percentDecode(String s, int start, int end, int first) throws ParseHTTPException {
        // A buffer reused per thread. The result is built from it before this method returns.
        final IBytesOutputStream utf8 = IBytesOutputStreamImpl.forThread();

        // Copies the plain prefix that the fast path already scanned.
        for (int i = start; i < first; i++) {
            utf8.write(s.charAt(i));
        }

        for (int i = first; i < end; i++) {
            final char c = s.charAt(i);

            if (c == '%') {
                int v;

                try {
                    // i is advanced past both hex digits, so "%41" writes 0x41. A '%' too close to
                    // the end of the string runs charAt off it, and that is reported as an
                    // incomplete escape.
                    i++;
                    v = (parseHexDigit(s.charAt(i)) << 4) +
                        parseHexDigit(s.charAt(++i));

                    utf8.write((byte) v);
                } catch (final IndexOutOfBoundsException e) {
                    throw new ParseHTTPException("Incomplete trailing escape (%) pattern");
                }
            } else if (c >= 0x80) {
                // Treat un-escaped UTF-8 sequences as RFC3986 individual octets.
                if (c < 0x800) {
                    utf8.write((byte) (0xc0 | c >> 6));
                    // A char below 0x800 becomes two UTF-8 bytes, for example 'é' (0xE9) gives C3 A9.
                    utf8.write((byte) (0x80 | c & 0x3f));
                } else if (Character.isHighSurrogate(c) && i + 1 < end &&
                    Character.isLowSurrogate(s.charAt(i + 1))) {
                    final int cp = Character.toCodePoint(c, s.charAt(++i));
                    utf8.write((byte) (0xf0 | cp >> 18));
                    utf8.write((byte) (0x80 | cp >> 12 & 0x3f));
                    utf8.write((byte) (0x80 | cp >> 6 & 0x3f));
                    utf8.write((byte) (0x80 | cp & 0x3f));
                } else {
                    utf8.write((byte) (0xe0 | c >> 12));
                    utf8.write((byte) (0x80 | c >> 6 & 0x3f));
                    utf8.write((byte) (0x80 | c & 0x3f));
                }
            } else {
                utf8.write((byte) c);
            }
        }

        // The bytes are read back as UTF-8, so "%C3%A9" decodes to "é".
        return utf8.fromUTF8();
    }

    private static int parseHexDigit(char c) throws ParseHTTPException {
        // Accepts both upper and lower case hex digits; any other char gives -1.
        final int d = Character.digit(c, 16);

        if (d < 0) {
            throw new ParseHTTPException("Illegal hex characters in escape (%) pattern");
        }

        return d;
    }
}
