package com.dortaria.diffusion.io.nio;

import com.dortaria.diffusion.util.concurrent.threads.ExecutionPool;

import java.nio.ByteBuffer;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.util.function.Consumer;

/**
 * What can be asked of a selector. The work is done on the selector's thread.
 */
public interface SelectorOperations {

    /**
     * Runs a task on the selector's thread.
     *
     * @param task the task, given the selector
     */
    void request(Consumer<Selector> task);

    /**
     * Accepts connections on a listening socket and gives each to the connector.
     *
     * @param connector the connector
     * @param channel the listening socket, not blocking
     */
    void registerForAccept(NIOConnector connector, ServerSocketChannel channel);

    /**
     * Stops accepting connections on a listening socket.
     *
     * @param channel the listening socket
     */
    void cancel(ServerSocketChannel channel);

    /**
     * Reads a connection with a handler.
     *
     * @param pool the pool whose threads run the handler
     * @param inputBufferSize the size of the input buffer
     * @param handler the handler
     * @param initialInput input already read from the connection, or null
     */
    void registerForInitialRead(
        ExecutionPool pool,
        int inputBufferSize,
        ReadChannelHandler handler,
        ByteBuffer initialInput);
}
