package com.dortaria.diffusion.message;

import com.dortaria.diffusion.topics.details.InternalTopicSpecification;

/**
 * The priority with which a message is queued for a session. Messages of a higher priority are sent
 * before those of a lower one; {@link #IN_ORDER} messages keep their place behind every message
 * already queued.
 */
public enum MessagePriority {
    /** Sent after messages of every other priority. */
    LOW,
    /** The normal priority. */
    DEFAULT,
    /** Sent before messages of lower priorities. */
    HIGH,
    /** Never overtakes a message queued before it. */
    IN_ORDER;

    /**
     * Converts a topic priority.
     *
     * @param priority the priority of a topic
     * @return the priority for the topic's messages
     */
    public static MessagePriority toMessagePriority(InternalTopicSpecification.TopicPriority priority) {
        switch (priority) {
        case LOW:
            return LOW;
        case HIGH:
            return HIGH;
        default:
            return DEFAULT;
        }
    }
}
