package com.dortaria.diffusion.multiplexer.server.subscription;

import com.dortaria.diffusion.api.internal.topic.TopicRemovalMonitor;
import com.dortaria.diffusion.multiplexer.server.statistics.MultiplexerTopicMetrics;
import com.dortaria.diffusion.threads.MultiplexerOnly;
import com.dortaria.diffusion.topics.Topic;

/**
 * A topic of a multiplexer derived from another topic: it has its own messages, but its
 * subscribers are counted against the topic it derives from.
 */
@MultiplexerOnly
public final class MultiplexerDerivedTopic extends MultiplexerSourceTopic {

    private static final long serialVersionUID = 1L;

    private final TopicRemovalMonitor subscriberCounter;

    /**
     * Constructor.
     *
     * @param topic the derived topic
     * @param metrics the metrics of the topic
     * @param clientCount the expected number of sessions
     * @param subscriberCounter counts the subscribers of the topic derived from
     */
    public MultiplexerDerivedTopic(
        Topic topic,
        MultiplexerTopicMetrics metrics,
        int clientCount,
        TopicRemovalMonitor subscriberCounter) {
        super(topic, metrics, clientCount);
        this.subscriberCounter = subscriberCounter;
    }

    @Override
    protected void increaseSubscriberCount() {
        subscriberCounter.changeSubscriberCount(1);
    }

    @Override
    protected void decreaseSubscriberCount(int i) {
        if (i > 0) {
            subscriberCounter.changeSubscriberCount(-i);
        }
    }
}
