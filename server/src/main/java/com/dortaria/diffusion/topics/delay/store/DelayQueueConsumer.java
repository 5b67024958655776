package com.dortaria.diffusion.topics.delay.store;

import com.dortaria.diffusion.io.bytes.IBytes;

/**
 * Accepts topic events to be delivered after a delay.
 */
public interface DelayQueueConsumer {

    /**
     * Enqueue the addition of a topic.
     *
     * @param topicId the topic id
     * @throws DelayQueueException if the event cannot be stored
     */
    void add(int topicId) throws DelayQueueException;

    /**
     * Enqueue the removal of a topic.
     *
     * @param topicId the topic id
     * @throws DelayQueueException if the event cannot be stored
     */
    void remove(int topicId) throws DelayQueueException;

    /**
     * Enqueue a value update of a topic.
     *
     * @param topicId the topic id
     * @param value the value
     * @throws DelayQueueException if the event cannot be stored
     */
    void update(int topicId, IBytes value) throws DelayQueueException;

    /**
     * Enqueue a delta update of a topic.
     *
     * @param topicId the topic id
     * @param delta the delta
     * @throws DelayQueueException if the event cannot be stored
     */
    void applyDelta(int topicId, IBytes delta) throws DelayQueueException;
}
