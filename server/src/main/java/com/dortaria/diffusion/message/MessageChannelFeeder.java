package com.dortaria.diffusion.message;

import com.dortaria.diffusion.threads.MultiplexerOnly;

/**
 * Supplies a message channel with the messages queued for it.
 */
@MultiplexerOnly
public interface MessageChannelFeeder {

    /**
     * @return the next message, left in the queue, or null if none is queued
     */
    Message peekMessage();

    /**
     * Removes the next message.
     *
     * @return the message removed, or null if none is queued
     */
    Message pollMessage();
}
