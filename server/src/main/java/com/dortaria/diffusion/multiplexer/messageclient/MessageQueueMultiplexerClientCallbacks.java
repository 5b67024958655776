package com.dortaria.diffusion.multiplexer.messageclient;

import com.dortaria.diffusion.clients.ClientCloseReason;

/**
 * The owner of a message queue multiplexer client, told when the client must be closed.
 */
public interface MessageQueueMultiplexerClientCallbacks {

    /**
     * Closes the owner.
     *
     * @param reason why
     * @param cause the failure, or null
     * @return true if this call closed it, false if it was already closed
     */
    boolean close(ClientCloseReason reason, Throwable cause);
}
