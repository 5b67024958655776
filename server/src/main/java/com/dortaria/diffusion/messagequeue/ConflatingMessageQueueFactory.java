/*
 * Builds the outbound message queue for a server session: create wraps a fresh partitioned message
 * queue in a ServerOutboundMessageQueueImpl together with the given configuration, callbacks and
 * session statistics. The kind of queue is read from a system property on every create call. The
 * indexed and unindexed kinds group messages into partitions by topic id through topicClassifier.
 */
package com.dortaria.diffusion.messagequeue;

import com.dortaria.diffusion.message.Message;
import com.dortaria.diffusion.message.TopicMessage;

import net.jcip.annotations.Immutable;

/**
 * Implementation of {@link ServerOutboundMessageQueueFactory} that creates
 * queues partitioned by topic, the kind of queue being chosen by a system
 * property.
 */
@Immutable
public final class ConflatingMessageQueueFactory
    implements ServerOutboundMessageQueueFactory {

    static final String QUEUE_PROPERTY_NAME = "diffusion.client.queue";

    /**
     * Partition key for a message is its topic id for topic messages; every other message, null
     * included, shares partition -1.
     */
    static int topicClassifier(Message m) {
        if (m instanceof TopicMessage) {
            return ((TopicMessage) m).getTopic().getTopicId();
        }
        return -1;
    }

    @Override
    public ServerOutboundMessageQueue create(
            OutboundQueueConfiguration queueConfiguration,
            Callbacks callbacks,
            SessionClassStatistics.MultiplexerSessionClassStatistics sessionClassStatistics) {
        return new ServerOutboundMessageQueueImpl(
                queueConfiguration,
                createQueue(),
                callbacks,
                sessionClassStatistics);
    }

    static PartitionedQueue<Message> createQueue() {
        // The property is read on each call, so a change affects only queues created afterwards.
        // Matching ignores case, and an unset property selects the priority queue.
        String queueName = System.getProperty(QUEUE_PROPERTY_NAME, "priority")
                .toLowerCase();

        final QueueType queueType;
        switch (queueName) {
            case "priority":
                queueType = QueueType.PRIORITY;
                break;
            case "indexed":
                queueType = QueueType.INDEXED;
                break;
            case "unindexed":
                queueType = QueueType.UNINDEXED;
                break;
            // An unrecognised value falls back to the unindexed queue rather than failing.
            default:
                queueType = QueueType.UNINDEXED;
        }

        return createQueue(queueType);
    }

    public enum QueueType {
        UNINDEXED, INDEXED, PRIORITY;
    }

    static PartitionedQueue<Message> createQueue(QueueType queueType) {
        switch (queueType) {
            case PRIORITY:
                // The priority queue is not handed topicClassifier here; all three kinds are given
                // 16 as the initial element count.
                return new PriorityIndexedPartitionedQueue(16);
            case INDEXED:
                return new IndexedPartitionedQueue<>(ConflatingMessageQueueFactory::topicClassifier,
                    16);
            case UNINDEXED:
            default:
                return new SimplePartitionedQueue<>(ConflatingMessageQueueFactory::topicClassifier,
                    16);
        }
    }
}
