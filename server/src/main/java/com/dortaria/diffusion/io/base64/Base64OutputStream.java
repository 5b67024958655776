package com.dortaria.diffusion.io.base64;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the base64 encoding of the bytes written to it. Up to two bytes wait until a third
 * completes their group; closing the stream writes them with padding.
 */
public final class Base64OutputStream extends OutputStream {

    private static final byte[] ALPHABET =
        "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".getBytes(
            java.nio.charset.StandardCharsets.US_ASCII);

    private final OutputStream theOut;
    private final byte[] thePending = new byte[3];
    private int thePendingCount;
    private boolean thisIsClosed;

    /**
     * Constructor.
     *
     * @param out receives the encoding; it is not closed with this stream
     */
    public Base64OutputStream(OutputStream out) {
        theOut = out;
    }

    /**
     * @param length a number of bytes to be written
     * @return the length of the encoding of the waiting bytes and {@code length} more, padded
     */
    public int encodedSizeWithPendingData(int length) {
        return (thePendingCount + length + 2) / 3 * 4;
    }

    @Override
    public void write(int b) throws IOException {
        thePending[thePendingCount++] = (byte) b;
        if (thePendingCount == 3) {
            encodeGroup(3);
        }
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        for (int i = off; i < off + len; ++i) {
            write(b[i]);
        }
    }

    /**
     * Flushes the encoding written so far; waiting bytes stay until their group is complete.
     */
    @Override
    public void flush() throws IOException {
        theOut.flush();
    }

    /**
     * Writes the waiting bytes, padded. The underlying stream stays open.
     */
    @Override
    public void close() throws IOException {
        if (!thisIsClosed) {
            thisIsClosed = true;
            if (thePendingCount > 0) {
                encodeGroup(thePendingCount);
            }
            theOut.flush();
        }
    }

    private void encodeGroup(int count) throws IOException {
        final int b0 = thePending[0] & 0xFF;
        final int b1 = count > 1 ? thePending[1] & 0xFF : 0;
        final int b2 = count > 2 ? thePending[2] & 0xFF : 0;
        theOut.write(ALPHABET[b0 >> 2]);
        theOut.write(ALPHABET[(b0 << 4 | b1 >> 4) & 0x3F]);
        theOut.write(count > 1 ? ALPHABET[(b1 << 2 | b2 >> 6) & 0x3F] : '=');
        theOut.write(count > 2 ? ALPHABET[b2 & 0x3F] : '=');
        thePendingCount = 0;
    }
}
