package com.dortaria.diffusion.statistics.metriccollectors;

import java.util.function.Consumer;
import java.util.stream.Stream;

/**
 * The metrics to which a topic contributes.
 */
public interface TopicMetrics {

    /**
     * Metrics that count nothing, for topics not yet initialised.
     */
    TopicMetrics NULL_TOPIC_METRICS = new TopicMetrics() {
        @Override
        public void incrementCount() {
            // counts nothing
        }

        @Override
        public void decrementCount() {
            // counts nothing
        }

        @Override
        public void addMultiplexerMetrics(long nSubscriptions, long nSubscribers, long nSubscriberUpdates,
            long nSubscriberUpdateBytes, long nSubscriberUpdateCompressedBytes) {
            // counts nothing
        }

        @Override
        public void addBytes(long numBytes) {
            // counts nothing
        }

        @Override
        public void addPersistenceBytes(long numBytes) {
            // counts nothing
        }

        @Override
        public void addValueUpdate(int valueLength, int deltaLength) {
            // counts nothing
        }

        @Override
        public void addDeltaUpdate(int valueLength, int deltaLength) {
            // counts nothing
        }

        @Override
        public void addValues(int numValues) {
            // counts nothing
        }

        @Override
        public void applyToDifference(TopicMetrics other, Consumer<TopicMetrics> onlyInThis,
            Consumer<TopicMetrics> onlyInOther) {
            if (other != this) {
                onlyInOther.accept(other);
            }
        }
    };

    /**
     * Count a topic that has been added.
     */
    void incrementCount();

    /**
     * Count a topic that has been removed.
     */
    void decrementCount();

    /**
     * Add the metrics that a multiplexer has gathered.
     *
     * @param nSubscriptions the change in the number of subscriptions
     * @param nSubscribers the change in the number of subscribers
     * @param nSubscriberUpdates the number of updates sent to subscribers
     * @param nSubscriberUpdateBytes the bytes of the updates, before compression
     * @param nSubscriberUpdateCompressedBytes the bytes of the updates, after compression
     */
    void addMultiplexerMetrics(
        long nSubscriptions,
        long nSubscribers,
        long nSubscriberUpdates,
        long nSubscriberUpdateBytes,
        long nSubscriberUpdateCompressedBytes);

    /**
     * Add to the bytes stored.
     *
     * @param numBytes the number of bytes, negative for bytes removed
     */
    void addBytes(long numBytes);

    /**
     * Add to the bytes stored for persistence.
     *
     * @param numBytes the number of bytes, negative for bytes removed
     */
    void addPersistenceBytes(long numBytes);

    /**
     * Count an update that provides a full value.
     *
     * @param valueLength the length of the value
     * @param deltaLength the length of the delta from the previous value
     */
    void addValueUpdate(int valueLength, int deltaLength);

    /**
     * Count an update that provides a delta.
     *
     * @param valueLength the length of the new value
     * @param deltaLength the length of the delta
     */
    void addDeltaUpdate(int valueLength, int deltaLength);

    /**
     * Add to the number of values stored.
     *
     * @param numValues the number of values, negative for values removed
     */
    void addValues(int numValues);

    /**
     * Call a consumer for each collector's metrics in these metrics but not
     * the other, and another for each in the other but not these.
     *
     * @param other the other metrics
     * @param onlyInThis called with the metrics only in these
     * @param onlyInOther called with the metrics only in the other
     */
    void applyToDifference(TopicMetrics other, Consumer<TopicMetrics> onlyInThis, Consumer<TopicMetrics> onlyInOther);

    /**
     * @return the simple metrics that these metrics forward to: these metrics
     *         themselves, unless they are a composite
     */
    default Stream<TopicMetrics> unwrappedStream() {
        return Stream.of(this);
    }
}
