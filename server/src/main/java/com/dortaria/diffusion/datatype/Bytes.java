package com.dortaria.diffusion.datatype;

import java.io.IOException;
import java.io.OutputStream;

/**
 * A read-only sequence of bytes: the serialised form of a value or a delta.
 */
public interface Bytes {

    /**
     * @return the number of bytes
     */
    int length();

    /**
     * @return a copy of the bytes
     */
    byte[] toByteArray();

    /**
     * Writes the bytes to a stream.
     *
     * @param out the stream
     * @throws IOException if the stream fails
     */
    void copyTo(OutputStream out) throws IOException;
}
