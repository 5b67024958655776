package com.dortaria.diffusion.io;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Something bytes can be written to, waiting if need be.
 */
public interface ByteSink {

    /**
     * Writes all the remaining bytes of a buffer, waiting for room as long as the timeout allows.
     *
     * @param buffer the bytes, from the position to the limit
     * @param timeout how long to wait for room, in milliseconds
     * @throws IOException if the write fails or times out
     */
    void write(ByteBuffer buffer, long timeout) throws IOException;
}
