package com.dortaria.diffusion.io.bytes;

import java.io.OutputStream;
import java.nio.ByteBuffer;

/**
 * An in-memory output stream whose content can be taken as {@link IBytes}. Writes do not throw.
 */
public abstract class IBytesOutputStream extends OutputStream {

    @Override
    public abstract void write(int b);

    @Override
    public void write(byte[] b) {
        write(b, 0, b.length);
    }

    @Override
    public abstract void write(byte[] b, int off, int len);

    @Override
    public void close() {
        // Nothing to release.
    }

    /**
     * @return the number of bytes written
     */
    public abstract int length();

    /**
     * @return a copy of the bytes written
     */
    public abstract byte[] toByteArray();

    /**
     * @return a copy of the bytes written
     */
    public IBytes toIBytes() {
        return IBytes.toIBytes(toByteArray());
    }

    /**
     * Puts the bytes written into a buffer at its position.
     *
     * @param buffer the buffer
     */
    public abstract void copyTo(ByteBuffer buffer);

    /**
     * Writes the bytes written to another stream.
     *
     * @param out the other stream
     */
    public abstract void copyTo(IBytesOutputStream out);

    /**
     * @return the bytes written, decoded as UTF-8
     */
    public abstract String fromUTF8();

    /**
     * Writes the low byte of each character.
     *
     * @param s a string of US-ASCII characters
     */
    public void asciiEncode(String s) {
        for (int i = 0; i < s.length(); ++i) {
            write(s.charAt(i));
        }
    }

    /**
     * Writes a string as UTF-8.
     *
     * @param s the string
     */
    public void utf8Encode(String s) {
        write(s.getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }
}
