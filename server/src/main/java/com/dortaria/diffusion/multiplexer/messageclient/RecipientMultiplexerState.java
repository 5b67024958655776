package com.dortaria.diffusion.multiplexer.messageclient;

import com.dortaria.diffusion.message.Message;
import com.dortaria.diffusion.multiplexer.MultiplexerClientState;
import com.dortaria.diffusion.multiplexer.MultiplexerState;
import com.dortaria.diffusion.threads.MultiplexerOnly;

/**
 * A multiplexer client that messages can be sent to.
 */
@MultiplexerOnly
public interface RecipientMultiplexerState extends MultiplexerClientState {

    /**
     * Queues a message for the client.
     *
     * @param state the multiplexer's state
     * @param message the message
     * @return true if the message was queued
     */
    boolean sendMessage(MultiplexerState state, Message message);
}
