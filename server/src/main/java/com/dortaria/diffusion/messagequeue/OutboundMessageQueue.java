package com.dortaria.diffusion.messagequeue;

import com.dortaria.diffusion.message.Message;
import com.dortaria.diffusion.message.MessageChannelFeeder;

/**
 * The queue of messages waiting to be sent to a session.
 */
public interface OutboundMessageQueue extends MessageChannelFeeder {

    /**
     * The outcome of queueing.
     */
    enum QueueResult {
        /** The message was queued. */
        ACCEPTED,
        /** The queue is full, so the message was not queued. */
        QUEUE_FULL
    }

    /**
     * @param message the message to queue
     * @return whether it was queued
     */
    QueueResult queue(Message message);

    /**
     * @return the number of messages queued
     */
    int size();

    /**
     * @return true if no message is queued
     */
    default boolean isEmpty() {
        return size() == 0;
    }

    /**
     * @return the total body size of the messages queued, in bytes
     */
    long getQueuedBytes();
}
