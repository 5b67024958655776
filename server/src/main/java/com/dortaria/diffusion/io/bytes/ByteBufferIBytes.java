package com.dortaria.diffusion.io.bytes;

import java.nio.ByteBuffer;

/**
 * Makes {@link IBytes} that share the storage of a {@link ByteBuffer} where the buffer has an
 * accessible array, and copy it otherwise.
 */
public final class ByteBufferIBytes {

    private ByteBufferIBytes() {
    }

    /**
     * Takes the remaining bytes of a buffer, moving its position to its limit.
     *
     * @param buffer the buffer
     * @return the bytes
     */
    public static IBytes wrapBuffer(ByteBuffer buffer) {
        return wrapBuffer(buffer, buffer.remaining());
    }

    /**
     * Takes the next bytes of a buffer, moving its position past them.
     *
     * @param buffer the buffer
     * @param length the number of bytes
     * @return the bytes
     * @throws java.nio.BufferUnderflowException if fewer bytes remain
     */
    public static IBytes wrapBuffer(ByteBuffer buffer, int length) {
        if (length > buffer.remaining()) {
            throw new java.nio.BufferUnderflowException();
        }
        final IBytes result;
        if (buffer.hasArray()) {
            result = new ArrayIBytes(buffer.array(), buffer.arrayOffset() + buffer.position(), length);
            buffer.position(buffer.position() + length);
        }
        else {
            final byte[] copy = new byte[length];
            buffer.get(copy);
            result = new WholeArrayIBytes(copy);
        }
        return result;
    }
}
