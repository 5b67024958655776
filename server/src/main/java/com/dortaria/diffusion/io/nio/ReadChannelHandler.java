package com.dortaria.diffusion.io.nio;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Handles the input of a connection. One handler at a time handles a connection; a handler
 * hands over to the next with a {@link ReadControlSource.ReadControl}.
 */
public interface ReadChannelHandler {

    /**
     * Handles input.
     *
     * @param buffer the input, from the position to the limit; the handler moves the position
     *        past what it uses
     * @return what happens next
     * @throws IOException if the input is not valid or handling it fails; the connection is closed
     */
    ReadControlSource.ReadControl handleInput(ByteBuffer buffer) throws IOException;

    /**
     * @return the connection
     */
    NetworkChannel getChannel();

    /**
     * @return the key that chooses the inbound thread of this handler's tasks
     */
    default Object inboundThreadAffinityKey() {
        return getChannel().getSocketChannel();
    }

    /**
     * Called when the other end has closed the connection.
     */
    void handleEOF();

    /**
     * Closes the connection.
     */
    void closeTask();

    /**
     * Closes the connection after an error.
     *
     * @param e the error
     */
    void closeTaskOnError(IOException e);

    /**
     * @return true if the handler is still setting the connection up, so the connection timeout
     *         applies
     */
    boolean isConnectionHandler();
}
