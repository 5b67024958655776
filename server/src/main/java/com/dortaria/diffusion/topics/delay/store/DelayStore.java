package com.dortaria.diffusion.topics.delay.store;

/**
 * Provides delay queues, one for each delay.
 */
public interface DelayStore {

    /**
     * Get the delay queue for a delay, creating it if necessary.
     *
     * @param delayMilliseconds the delay in milliseconds
     * @return the queue
     * @throws DelayQueueException if the queue cannot be created
     */
    DelayQueueConsumer delayQueueFor(long delayMilliseconds) throws DelayQueueException;
}
