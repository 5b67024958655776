package com.dortaria.diffusion.api.internal.topic;

import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.topics.views.DerivedReferenceTopic;

import java.util.List;

/**
 * Services for publishing.
 */
public interface DelayedTopicServices {
    /**
     * Publishes a state topic.
     *
     * @param topic the topic to publish
     */
    void delayedPublish(DerivedReferenceTopic<?> topic);

    /**
     * Removes topics.
     *
     * @param topics the topics to remove
     */
    void delayedRemove(List<DerivedReferenceTopic<?>> topics);

    /**
     * Updates a single value topic.
     *
     * @param topic the topic to update
     * @param value the bytes for the topic
     */
    void delayedUpdate(DerivedReferenceTopic<?> topic, IBytes value);

    /**
     * Applies a delta to an event topic.
     *
     * @param topic the topic
     * @param delta the content of topic
     */
    void delayedApplyDelta(DerivedReferenceTopic<?> topic, IBytes delta);
}
