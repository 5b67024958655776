package com.dortaria.diffusion.utils.bytebuffer;

import java.nio.ByteBuffer;
import java.util.function.Supplier;

import net.jcip.annotations.ThreadSafe;

/**
 * Supplies a constant buffer, built once on first use. Each call returns a new view of it, so
 * callers can consume their view without affecting the others.
 */
@ThreadSafe
public abstract class ConstantByteBufferSupplier implements Supplier<ByteBuffer> {

    private volatile ByteBuffer theBuffer;

    /**
     * Builds the constant buffer. Called at most once, unless threads race on first use.
     *
     * @return the buffer, ready to read
     */
    protected abstract ByteBuffer initialiseBuffer();

    @Override
    public ByteBuffer get() {
        ByteBuffer buffer = theBuffer;
        if (buffer == null) {
            buffer = initialiseBuffer();
            theBuffer = buffer;
        }
        return buffer.duplicate();
    }
}
