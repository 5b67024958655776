/*
 * Describes what is known about a single topic: its identity, specification and lifecycle state,
 * its replication, persistence and removal status, plus a per-principal authorisation check and an
 * object to synchronise on.
 */
package com.dortaria.diffusion.api.internal.topic;

import com.dortaria.diffusion.server.security.authorisation.model.AuthenticatedPrincipal;
import com.dortaria.diffusion.topics.details.InternalTopicSpecification;

/**
 * Information known about a topic.
 */
public interface BasicTopic extends TopicInfo {
    int getTopicId();

    InternalTopicSpecification<?> getTopicSpecification();

    TopicState getTopicState();

    boolean isReplicated();

    boolean isPersistent();

    boolean isRemoved();

    TopicRemovalMonitor getTopicRemovalMonitor();

    /**
     * Defaults to the topic object itself, so code that synchronises on lock() and code that
     * synchronises directly on the topic share one monitor unless an implementation overrides
     * this.
     */
    default Object lock() {
        return this;
    }

    boolean isPrincipalAuthorised(AuthenticatedPrincipal userPrincipal);
}
