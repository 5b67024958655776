package com.dortaria.diffusion.io.nio;

import com.dortaria.diffusion.utils.bytebuffer.ByteBufferPool;

import java.nio.ByteBuffer;
import java.util.concurrent.CompletableFuture;

/**
 * A network connection that can also be written to without waiting.
 */
public interface NonBlockingWritableNetworkChannel extends WritableNetworkChannel {

    /**
     * @param pool the pool to take the buffer from
     * @param size the number of bytes needed
     * @return an empty buffer of at least {@code size} bytes, to be given to
     *         {@link #nonBlockingWrite}
     */
    ByteBuffer bufferForWriting(ByteBufferPool pool, int size);

    /**
     * Writes a buffer. Bytes that do not fit in the socket now are written when the socket has
     * room, in order with later writes. The buffer goes back to the pool once written.
     *
     * @param buffer the bytes, from the position to the limit
     * @param pool the pool the buffer came from
     * @param partialWriteExecutor runs the completion of a write that had to wait
     * @return completes when all the bytes are written, or exceptionally if the write fails
     */
    CompletableFuture<Void> nonBlockingWrite(
        ByteBuffer buffer,
        ByteBufferPool pool,
        MultiplexerExecutor partialWriteExecutor);

    /**
     * Closes the connection once the bytes queued so far are written.
     *
     * @param executor runs {@code onClosed}
     * @param onClosed called when the connection is closed
     */
    void nonBlockingCloseInbound(MultiplexerExecutor executor, Runnable onClosed);
}
