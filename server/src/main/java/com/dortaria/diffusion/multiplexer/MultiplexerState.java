package com.dortaria.diffusion.multiplexer;

import com.dortaria.diffusion.multiplexer.impl.MultiplexerRecorder;
import com.dortaria.diffusion.threads.MultiplexerOnly;
import com.dortaria.diffusion.utils.bytebuffer.ByteBufferPool;

/**
 * The state that a multiplexer owns: the clients registered with it. Used only in the
 * multiplexer's thread.
 */
@MultiplexerOnly
public interface MultiplexerState {

    /**
     * @return the name of the multiplexer
     */
    String getMultiplexerName();

    /**
     * @return the recorder of the multiplexer's progress
     */
    MultiplexerRecorder getMultiplexerRecorder();

    /**
     * @return the pool of buffers for the multiplexer's writes
     */
    ByteBufferPool getByteBufferPool();

    /**
     * Registers a client.
     *
     * @param client the client
     * @return the identity given to the client
     */
    int register(MultiplexerClientState client);

    /**
     * Unregisters a client.
     *
     * @param identity the client's identity
     */
    void unregister(int identity);

    /**
     * Queues a client to be processed in the current or next cycle.
     *
     * @param client the client
     */
    void queueForProcessing(MultiplexerClientState client);
}
