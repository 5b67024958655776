package com.dortaria.diffusion.multiplexer.messageclient;

import com.dortaria.diffusion.messagequeue.OutboundMessageQueue;
import com.dortaria.diffusion.threads.MultiplexerOnly;

/**
 * A multiplexer client with a queue of messages waiting to be sent.
 */
@MultiplexerOnly
public interface MessageQueueMultiplexerState extends RecipientMultiplexerState {

    /**
     * @return the queue
     */
    OutboundMessageQueue getMessageQueue();
}
