package com.dortaria.diffusion.multiplexer.server.subscription;

import com.dortaria.diffusion.message.MessageMultiplexerTopic;
import com.dortaria.diffusion.message.TopicMessage;
import com.dortaria.diffusion.threads.MultiplexerOnly;

/**
 * One update of a topic, from which the message for each format is made.
 */
@MultiplexerOnly
public interface TopicMessageSource {

    /**
     * @param format a format
     * @return the message in the format
     */
    TopicMessage messageFor(TopicMessageFormat format);

    /**
     * @param newTopic another topic
     * @return the same update addressed to another topic
     */
    TopicMessageSource duplicate(MessageMultiplexerTopic newTopic);

    /**
     * @return the value or delta
     */
    byte[] valueOrDelta();
}
