package com.dortaria.diffusion.command.commands;

import com.dortaria.diffusion.client.features.Topics;

import net.jcip.annotations.Immutable;

/**
 * Tells a session that it has been unsubscribed from a topic, and why.
 */
@Immutable
public final class UnsubscriptionNotification {

    private final int topicId;
    private final Topics.UnsubscribeReason reason;

    /**
     * Constructor.
     *
     * @param topicId the topic id
     * @param reason the reason
     */
    public UnsubscriptionNotification(int topicId, Topics.UnsubscribeReason reason) {
        this.topicId = topicId;
        this.reason = reason;
    }

    /**
     * @return the topic id
     */
    public int getTopicId() {
        return topicId;
    }

    /**
     * @return the reason
     */
    public Topics.UnsubscribeReason getReason() {
        return reason;
    }

    @Override
    public String toString() {
        return "UnsubscriptionNotification[" + "topicId=" + topicId + ", " + "reason=" + reason + ']';
    }
}
