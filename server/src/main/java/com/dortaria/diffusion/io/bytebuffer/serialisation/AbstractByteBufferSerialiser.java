package com.dortaria.diffusion.io.bytebuffer.serialisation;

import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;

/**
 * Base for writers of values into a {@link ByteBuffer}.
 *
 * @param <T> the value type
 */
public abstract class AbstractByteBufferSerialiser<T> {

    /**
     * Writes a value at the buffer's position. If it does not fit, the position is put back and
     * nothing is written.
     *
     * @param buffer the buffer
     * @param value the value
     * @return true if the value was written, false if the buffer is too small
     */
    public final boolean write(ByteBuffer buffer, T value) {
        final int start = buffer.position();
        try {
            doWrite(buffer, value);
            return true;
        }
        catch (BufferOverflowException e) {
            buffer.position(start);
            return false;
        }
    }

    /**
     * Writes a value.
     *
     * @param buffer the buffer
     * @param value the value
     * @throws BufferOverflowException if the value does not fit
     */
    protected abstract void doWrite(ByteBuffer buffer, T value) throws BufferOverflowException;
}
