package com.dortaria.diffusion.multiplexer.messageclient;

import com.dortaria.diffusion.messagechannel.MessageChannelMultiplexerClient;

/**
 * A multiplexer client with a message queue, seen from outside the multiplexer. Its operations
 * are queued as events on the multiplexer, which is also where its message channel runs tasks.
 */
public interface MessageQueueMultiplexerClient extends MessageChannelMultiplexerClient {

    /**
     * Records that the owner has begun to close, so queue overflows no longer close it again.
     */
    void onCloseInitiated();

    /**
     * Closes the message channel, if any, and unregisters the client.
     *
     * @param onComplete run in the multiplexer thread when done
     */
    void closeMessageChannelAndUnregister(Runnable onComplete);
}
