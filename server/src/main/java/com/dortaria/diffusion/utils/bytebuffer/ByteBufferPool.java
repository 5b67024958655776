package com.dortaria.diffusion.utils.bytebuffer;

import java.nio.ByteBuffer;

/**
 * A pool of byte buffers that can be reused.
 */
public interface ByteBufferPool {

    /**
     * Provides a direct buffer.
     *
     * @param capacity the number of bytes needed
     * @return a cleared buffer whose limit is {@code capacity}
     */
    ByteBuffer provideDirect(int capacity);

    /**
     * Provides a heap buffer.
     *
     * @param capacity the number of bytes needed
     * @return a cleared buffer whose limit is {@code capacity}
     */
    ByteBuffer provideHeap(int capacity);

    /**
     * Returns a buffer to the pool. The caller must not use it afterwards.
     *
     * @param buffer a buffer provided by this pool
     */
    void release(ByteBuffer buffer);
}
