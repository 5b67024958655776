package com.dortaria.diffusion.message;

import com.dortaria.diffusion.multiplexer.MultiplexerState;
import com.dortaria.diffusion.threads.MultiplexerOnly;

/**
 * Told of the events of a {@link MessageChannel}. Every method does nothing unless overridden.
 */
public interface MessageChannelListener {

    /**
     * The outcome of writing a batch of queued messages.
     */
    enum SendResult {
        /** Every queued message was written. */
        QUEUE_DRAINED,
        /** Messages remain queued, to be written once the channel can send again. */
        MESSAGES_PENDING,
        /** An abort was written and the channel sends no more. */
        ABORT
    }

    /**
     * A message arrived.
     *
     * @param message the message
     */
    default void messageReceived(Message message) {
    }

    /**
     * Counts inbound traffic.
     *
     * @param messageCount the number of messages
     * @param billedMessageCount the number of messages billed
     * @param bytesReceived the number of bytes
     */
    default void updateInboundStatistics(int messageCount, int billedMessageCount, int bytesReceived) {
    }

    /**
     * Counts outbound bytes written outside of queued messages.
     *
     * @param bytesSent the number of bytes
     */
    default void updateOutboundStatistics(int bytesSent) {
    }

    /**
     * A batch of queued messages was written.
     *
     * @param multiplexerState the multiplexer state
     * @param result the outcome
     * @param messageCount the number of messages written
     * @param billedMessageCount the number of messages billed
     * @param bytesWritten the number of bytes written
     * @param writeTime when the batch was taken from the queue
     */
    @MultiplexerOnly
    default void messageSendComplete(
        MultiplexerState multiplexerState,
        SendResult result,
        int messageCount,
        int billedMessageCount,
        int bytesWritten,
        long writeTime) {
    }

    /**
     * The channel closed.
     *
     * @param reason why
     * @param cause the failure, or null
     */
    default void messageChannelClosed(MessageChannelClosedReason reason, Throwable cause) {
    }

    /**
     * The channel closed. Passes to {@link #messageChannelClosed(MessageChannelClosedReason, Throwable)}
     * unless overridden.
     *
     * @param messageChannel the channel
     * @param reason why
     * @param cause the failure, or null
     */
    default void messageChannelClosed(
        MessageChannel messageChannel,
        MessageChannelClosedReason reason,
        Throwable cause) {
        messageChannelClosed(reason, cause);
    }

    /**
     * The channel, which could not send, can send again.
     */
    default void onWriteAvailable() {
    }

    /**
     * @return the key that keeps the inbound work of this listener on one thread
     */
    default Object inboundThreadAffinityKey() {
        return this;
    }

    /**
     * A listener that ignores every event, for extension by listeners that want only some.
     */
    class NullMessageChannelListener implements MessageChannelListener {
    }
}
