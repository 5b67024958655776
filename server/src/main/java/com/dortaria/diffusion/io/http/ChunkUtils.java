package com.dortaria.diffusion.io.http;

import java.nio.ByteBuffer;

/**
 * Reads the framing of HTTP chunked transfer encoding.
 */
public final class ChunkUtils {

    private ChunkUtils() {
    }

    /**
     * Reads a chunk-size line: hexadecimal digits, optional extensions after ';', then CRLF.
     *
     * @param buffer the input; on success the position moves past the CRLF
     * @return the chunk size, or -1 if the line is not complete, in which case the position does
     *         not move
     * @throws ParseHTTPException if the line is not a chunk size
     */
    public static int readChunkSize(ByteBuffer buffer) throws ParseHTTPException {
        final int start = buffer.position();
        long size = 0;
        int digits = 0;
        boolean inExtension = false;
        for (int i = start; i < buffer.limit(); ++i) {
            final byte b = buffer.get(i);
            if (b == '\r') {
                if (i + 1 >= buffer.limit()) {
                    return -1;
                }
                if (buffer.get(i + 1) != '\n' || digits == 0) {
                    throw new ParseHTTPException("Malformed chunk size");
                }
                buffer.position(i + 2);
                return (int) size;
            }
            if (inExtension) {
                continue;
            }
            if (b == ';') {
                inExtension = true;
                continue;
            }
            final int digit = Character.digit(b, 16);
            if (digit < 0 || ++digits > 7) {
                throw new ParseHTTPException("Malformed chunk size");
            }
            size = size * 16 + digit;
        }
        return -1;
    }
}
