package com.dortaria.diffusion.message;

import com.dortaria.diffusion.multiplexer.server.subscription.TopicLoadMessages;
import com.dortaria.diffusion.threads.MultiplexerOnly;
import com.dortaria.diffusion.topics.details.InternalTopicSpecification;

/**
 * The view that a multiplexer gives of a topic to the messages published to it.
 */
@MultiplexerOnly
public interface MessageMultiplexerTopic {

    /**
     * @return the topic id as sessions know it
     */
    int getTopicId();

    /**
     * @return the topic path as sessions know it
     */
    String getPath();

    /**
     * @return the specification of the topic
     */
    InternalTopicSpecification<?> getTopicSpecification();

    /**
     * @return the messages that bring a new subscriber up to date
     */
    TopicLoadMessages getLoadMessages();

    /**
     * Counts a message written to a subscriber.
     *
     * @param valueBytes the size of the value or delta
     * @param compressedValueBytes the size as written
     */
    void onWriteMessage(int valueBytes, int compressedValueBytes);
}
