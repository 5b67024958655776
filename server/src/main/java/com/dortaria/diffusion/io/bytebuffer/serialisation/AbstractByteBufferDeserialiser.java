package com.dortaria.diffusion.io.bytebuffer.serialisation;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * Base for {@link ByteBufferDeserialiser}s. A buffer that ends before the value gives
 * {@link ByteBufferDeserialiser.DeserialisationResult#INSUFFICIENT_DATA}, with the position put
 * back where the read began.
 */
public abstract class AbstractByteBufferDeserialiser implements ByteBufferDeserialiser {

    @Override
    public final Object read(ByteBuffer buffer) throws DeserialisationException {
        final int start = buffer.position();
        try {
            return doRead(buffer);
        }
        catch (BufferUnderflowException e) {
            buffer.position(start);
            return DeserialisationResult.INSUFFICIENT_DATA;
        }
    }

    /**
     * Reads the next value.
     *
     * @param buffer the buffer
     * @return the value or a marker
     * @throws BufferUnderflowException if the buffer ends before the value
     * @throws DeserialisationException if the bytes are not a valid value
     */
    protected abstract Object doRead(ByteBuffer buffer)
        throws BufferUnderflowException, DeserialisationException;

    /**
     * Reads a string written as a four-byte length followed by that many UTF-8 bytes.
     *
     * @param buffer the buffer
     * @return the string
     * @throws BufferUnderflowException if the buffer ends first
     * @throws DeserialisationException if the length is negative
     */
    public static String readString(ByteBuffer buffer) throws DeserialisationException {
        final int length = buffer.getInt();
        if (length < 0) {
            throw new DeserialisationException("Negative string size");
        }
        if (length > buffer.remaining()) {
            throw new BufferUnderflowException();
        }
        final byte[] bytes = new byte[length];
        buffer.get(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }
}
