package com.dortaria.diffusion.io.serialisation;

import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;

import java.io.IOException;
import java.io.OutputStream;

/**
 * A {@link WriteSerialiser} for values that end with bytes already serialised, which can be sent
 * as they are after a head.
 *
 * @param <T> the value type
 */
public interface TrailingBytesWriteSerialiser<T> extends WriteSerialiser<T> {

    /**
     * Writes the part of the value before the trailing bytes.
     *
     * @param out the stream
     * @param value the value
     * @throws IOException if the stream fails
     */
    void writeHead(OutputStream out, T value) throws IOException;

    /**
     * @param value the value
     * @return the trailing bytes
     */
    IBytes getTail(T value);

    /**
     * Writes the head, then the tail as a length-prefixed byte array.
     */
    @Override
    default void write(OutputStream out, T value) throws IOException {
        writeHead(out, value);
        final IBytes tail = getTail(value);
        EncodedDataCodec.writeInt32(out, tail.length());
        tail.copyTo(out);
    }
}
