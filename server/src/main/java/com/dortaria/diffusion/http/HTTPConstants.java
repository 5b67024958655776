package com.dortaria.diffusion.http;

import java.nio.charset.StandardCharsets;

/**
 * Bytes that HTTP responses are made of.
 */
public final class HTTPConstants {

    /** The end of a line. */
    public static final byte[] CRLF = {'\r', '\n'};

    /** A header line that stops caching. */
    public static final byte[] CACHE_CONTROL_CRLF_BYTES = ascii("Cache-Control: no-cache, no-store\r\n");

    /** A header line for plain text in UTF-8. */
    public static final byte[] TEXT_PLAIN_CHARSET_CRLF_BYTES = ascii("Content-Type: text/plain; charset=UTF-8\r\n");

    /** The start of a content length header line; the length and CRLF follow. */
    public static final byte[] CONTENT_LENGTH_BYTES = ascii("Content-Length: ");

    private HTTPConstants() {
    }

    private static byte[] ascii(String s) {
        return s.getBytes(StandardCharsets.US_ASCII);
    }
}
