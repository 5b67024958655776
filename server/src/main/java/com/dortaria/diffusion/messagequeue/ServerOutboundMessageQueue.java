package com.dortaria.diffusion.messagequeue;

import com.dortaria.diffusion.message.Message;

/**
 * The outbound queue of a server session, whose topic messages can be conflated.
 */
public interface ServerOutboundMessageQueue extends OutboundMessageQueue {

    /**
     * @return the queue, partitioned by topic, for conflation to change in place
     */
    PartitionedQueue<Message> getPartitionedQueue();

    /**
     * Records a change that conflation made to the queue in place.
     *
     * @param bytes the change in queued bytes
     * @param messages the change in queued messages
     * @return QUEUE_FULL if the queue is still over its limits, otherwise ACCEPTED
     */
    QueueResult updateStatistics(long bytes, int messages);

    /**
     * @param topicId a topic identifier
     * @return the number of messages of the topic removed
     */
    int removeMessagesForTopic(int topicId);

    /**
     * @return the current configuration
     */
    OutboundQueueConfiguration getConfiguration();

    /**
     * @param configuration the new configuration
     */
    void reconfigure(OutboundQueueConfiguration configuration);

    /**
     * Raises the maximum size for a while, such as to hold messages recovered after a reconnection.
     *
     * @param extension the number of extra messages allowed
     */
    void extend(int extension);

    /**
     * Returns the maximum size to the configured one.
     */
    void contract();

    /**
     * @return a description of the queue's size and limits, for logging
     */
    String createSummary();
}
