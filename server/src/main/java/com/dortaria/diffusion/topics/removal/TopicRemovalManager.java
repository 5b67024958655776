/*
 * Extends the removal context with calls that start and stop monitoring and that register or drop
 * topics for removal tracking.
 */
package com.dortaria.diffusion.topics.removal;

import com.dortaria.diffusion.api.internal.topic.BasicTopic;
import com.dortaria.diffusion.api.internal.topic.RemoteTopicOrigin;

/**
 * Topic removal manager.
 */
public interface TopicRemovalManager extends TopicRemovalContext {

    void startMonitoring();
    void stopMonitoring();

    /**
     * A topic is registered with its removal policy and remote origin, but removal later names it
     * only by its integer id.
     */
    void topicAdded(BasicTopic theTopic, TopicRemovalPolicy theRemovalPolicy, RemoteTopicOrigin remoteTopicOrigin);
    void topicRemoved(int topicId);
}
