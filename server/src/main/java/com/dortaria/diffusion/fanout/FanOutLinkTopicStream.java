/*
 * Forwards each event of a fan-out link's topic subscription to that link. Subscriptions add the
 * topic with its specification, unsubscriptions remove it by path, and values and deltas pass on
 * by path. Close and error events are only logged, so they leave the link's own state unchanged.
 */
package com.dortaria.diffusion.fanout;

import com.dortaria.diffusion.client.callbacks.ErrorReason;
import com.dortaria.diffusion.client.features.Topics;
import com.dortaria.diffusion.client.features.impl.InternalTopics;
import com.dortaria.diffusion.client.topics.details.TopicSpecification;
import com.dortaria.diffusion.io.bytes.IBytes;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Passes the events of a fan-out link's subscription to the link.
 */
final class FanOutLinkTopicStream implements InternalTopics.TopicStream {

    private static final Logger LOG = LoggerFactory.getLogger(FanOutLinkTopicStream.class);

    /**
     * The link that receives every forwarded event; it is also the object the log messages name.
     */
    private final FanOutLinkImpl theLink;

    /**
     * Constructor.
     *
     * @param link the link
     */
    FanOutLinkTopicStream(FanOutLinkImpl link) {
        theLink = link;
    }

    @Override
    public void onSubscription(String topicPath, TopicSpecification specification) {
        theLink.addTopic(topicPath, specification);
    }

    @Override
    public void onUnsubscription(String topicPath, TopicSpecification specification, Topics.UnsubscribeReason reason) {
        // The unsubscribe reason is not passed on, so the link removes the topic the same way
        // whatever the cause.
        theLink.removeTopic(topicPath);
    }

    @Override
    public void onValue(String topicPath, TopicSpecification specification, IBytes value) {
        theLink.onValue(topicPath, value);
    }

    @Override
    public void onDelta(String topicPath, TopicSpecification specification, IBytes delta) {
        theLink.onDelta(topicPath, delta);
    }

    @Override
    public void onClose() {
        LOG.debug("Fan-out link {} stream closed", theLink);
    }

    @Override
    public void onError(ErrorReason errorReason) {
        LOG.warn("Fan-out link {} stream failed: {}", theLink, errorReason);
    }
}
