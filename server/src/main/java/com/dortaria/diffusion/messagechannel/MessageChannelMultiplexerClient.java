package com.dortaria.diffusion.messagechannel;

import com.dortaria.diffusion.io.nio.MultiplexerExecutor;

/**
 * The multiplexer client that feeds a message channel. As a {@link MultiplexerExecutor} it runs
 * tasks on its multiplexer thread.
 */
public interface MessageChannelMultiplexerClient extends MultiplexerExecutor {

    /**
     * The channel can send again: the client is queued so that its queued messages are written.
     */
    void onChannelReadyToSend();
}
