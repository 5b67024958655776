package com.dortaria.diffusion.message;

import com.dortaria.diffusion.comms.connection.ConnectionInfo;
import com.dortaria.diffusion.io.nio.MultiplexerExecutor;
import com.dortaria.diffusion.multiplexer.MultiplexerState;
import com.dortaria.diffusion.threads.MultiplexerOnly;
import com.dortaria.diffusion.utils.bytebuffer.ByteBufferPool;

import java.nio.ByteBuffer;

/**
 * The connection of a session, through which queued messages are written and from which
 * messages arrive.
 */
public interface MessageChannel {

    /**
     * @return details of the connection
     */
    ConnectionInfo getConnectionInfo();

    /**
     * @return the listener, never null
     */
    MessageChannelListener getListener();

    /**
     * Replaces the listener.
     *
     * @param listener the new listener
     */
    void setListener(MessageChannelListener listener);

    /**
     * Replaces the listener with one that ignores every event.
     */
    void removeListener();

    /**
     * @return true while messages may be written
     */
    boolean isOutputOpen();

    /**
     * @return true if a batch of messages can be written now
     */
    @MultiplexerOnly
    boolean prepareToSend();

    /**
     * Stops writes until {@link #setReadyToSend()}.
     */
    void setBusy();

    /**
     * Allows writes again and tells the listener.
     */
    void setReadyToSend();

    /**
     * Writes queued messages if the channel can send.
     *
     * @param multiplexerState the multiplexer state
     * @param feeder the queued messages
     * @param now the time in milliseconds
     * @param partialWriteExecutor runs the rest of a write that could not complete at once
     */
    @MultiplexerOnly
    void sendMessages(
        MultiplexerState multiplexerState,
        MessageChannelFeeder feeder,
        long now,
        MultiplexerExecutor partialWriteExecutor);

    /**
     * Writes the response to the connection request.
     *
     * @param response the response
     * @param directBufferPool the pool to take write buffers from
     * @param partialWriteExecutor runs the rest of a write that could not complete at once
     */
    @MultiplexerOnly
    void writeResponse(ByteBuffer response, ByteBufferPool directBufferPool, MultiplexerExecutor partialWriteExecutor);

    /**
     * Closes the channel and tells the listener once.
     *
     * @param reason why
     * @param cause the failure, or null
     */
    void close(MessageChannelClosedReason reason, Throwable cause);

    /**
     * Closes the channel once the batch being written, if any, has been sent.
     */
    void requestLocalClose();

    /**
     * Closes the outbound side.
     *
     * @param reason why
     * @param cause the failure, or null
     */
    void onCloseOutbound(MessageChannelClosedReason reason, Throwable cause);

    /**
     * Completes the close, telling the listener if it has not been told.
     *
     * @param reason why
     */
    void onCloseCompleted(MessageChannelClosedReason reason);
}
