package com.dortaria.diffusion.topics.delay.store;

import com.dortaria.diffusion.io.bytes.IBytes;

/**
 * Receives topic events from a delay queue once their delay has passed.
 */
public interface DelayQueueDrain {

    /**
     * @param topicId the id of the topic added
     */
    void add(int topicId);

    /**
     * @param topicId the id of the topic removed
     */
    void remove(int topicId);

    /**
     * @param topicId the id of the topic updated
     * @param value the value
     */
    void update(int topicId, IBytes value);

    /**
     * @param topicId the id of the topic updated
     * @param delta the delta
     */
    void applyDelta(int topicId, IBytes delta);

    /**
     * Called after a batch of events has been passed on.
     */
    void flush();
}
