package com.dortaria.diffusion.io.bytes;

import com.dortaria.diffusion.datatype.Bytes;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

/**
 * An immutable sequence of bytes used inside the server.
 */
public interface IBytes extends Bytes {

    /**
     * No bytes.
     */
    IBytes EMPTY_BYTES = new WholeArrayIBytes(new byte[0]);

    /**
     * Wraps an array. The array is not copied and must not change afterwards.
     *
     * @param bytes the bytes
     * @return the bytes as an {@link IBytes}
     */
    static IBytes toIBytes(byte[] bytes) {
        return bytes.length == 0 ? EMPTY_BYTES : new WholeArrayIBytes(bytes);
    }

    /**
     * Converts bytes of any implementation.
     *
     * @param bytes the bytes
     * @return {@code bytes} itself if it is an {@link IBytes}, otherwise a copy
     */
    static IBytes toIBytes(Bytes bytes) {
        return bytes instanceof IBytes ? (IBytes) bytes : toIBytes(bytes.toByteArray());
    }

    /**
     * @return the number of bytes
     */
    @Override
    int length();

    /**
     * @return a stream that reads these bytes from the first
     */
    IBytesInputStream asInputStream();

    /**
     * @param other bytes to look for
     * @param offset the position in these bytes
     * @return true if {@code other} stands in these bytes at {@code offset}
     */
    boolean contains(IBytes other, int offset);

    /**
     * Puts these bytes into a buffer at its position.
     *
     * @param buffer the buffer
     */
    void copyTo(ByteBuffer buffer);

    /**
     * Writes these bytes to a stream.
     *
     * @param out the stream
     * @throws IOException if the stream fails
     */
    @Override
    void copyTo(OutputStream out) throws IOException;

    /**
     * @param other other bytes
     * @return true if both hold the same bytes
     */
    boolean equalBytes(IBytes other);

    /**
     * @param other other bytes
     * @return true if both are held in the same storage, so a change to one is a change to both
     */
    boolean sharesBytesWith(IBytes other);

    /**
     * Returns the bytes as an array, which may be the backing array itself. Callers must not change
     * it.
     *
     * @return the bytes
     */
    byte[] toByteArrayInternal();
}
