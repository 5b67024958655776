package com.dortaria.diffusion.topics.delay.store;

import com.dortaria.diffusion.io.bytes.IBytes;

/**
 * Reads the events of a delay buffer in time order.
 */
interface DelayedEventBufferReader {

    /**
     * Pass every unread event with a timestamp earlier than a limit to a consumer.
     *
     * @param limit the limit
     * @param consumer the consumer
     * @return the timestamp of the next unread event, or {@link Long#MAX_VALUE} if there is none
     * @throws DelayQueueException if the events cannot be read
     */
    long readEarlier(long limit, TimestampedEventConsumer consumer) throws DelayQueueException;

    /**
     * Pass every unread event to a consumer.
     *
     * @param consumer the consumer
     * @throws DelayQueueException if the events cannot be read
     */
    default void readRemaining(TimestampedEventConsumer consumer) throws DelayQueueException {
        readEarlier(Long.MAX_VALUE, consumer);
    }

    /**
     * Consumes events read from a buffer.
     */
    @FunctionalInterface
    interface TimestampedEventConsumer {

        /**
         * @param type the record type
         * @param timestamp the time the event was enqueued
         * @param topicId the topic id
         * @param body the value or delta, or {@code null} if the type has none
         * @throws DelayQueueException if the event cannot be consumed
         */
        void accept(RecordType type, long timestamp, int topicId, IBytes body) throws DelayQueueException;
    }
}
