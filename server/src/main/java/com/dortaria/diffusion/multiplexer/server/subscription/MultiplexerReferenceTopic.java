package com.dortaria.diffusion.multiplexer.server.subscription;

import com.dortaria.diffusion.multiplexer.server.statistics.MultiplexerTopicMetrics;
import com.dortaria.diffusion.threads.MultiplexerOnly;
import com.dortaria.diffusion.topics.Topic;

/**
 * A topic of a multiplexer whose messages are those of another, source topic, addressed to it.
 */
@MultiplexerOnly
public final class MultiplexerReferenceTopic extends MultiplexerTopic {

    private static final long serialVersionUID = 1L;

    private final MultiplexerSourceTopic source;

    /**
     * Constructor.
     *
     * @param topic the reference topic
     * @param metrics the metrics of the topic
     * @param clientCount the expected number of sessions
     * @param source the topic referred to
     */
    public MultiplexerReferenceTopic(
        Topic topic,
        MultiplexerTopicMetrics metrics,
        int clientCount,
        MultiplexerSourceTopic source) {
        super(topic, metrics, clientCount);
        this.source = source;
    }

    /**
     * @return the topic referred to
     */
    public MultiplexerSourceTopic getSource() {
        return source;
    }

    @Override
    public TopicLoadMessages getLoadMessages() {
        return TopicLoadMessages.adaptForTopic(source.getLoadMessages(), this);
    }
}
