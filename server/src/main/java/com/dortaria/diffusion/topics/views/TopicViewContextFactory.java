package com.dortaria.diffusion.topics.views;

/**
 * Provides the context in which a source topic is evaluated against a topic view.
 */
public interface TopicViewContextFactory {

    /**
     * @param topic the source topic
     * @param view the topic view
     * @return the context
     */
    TopicViewContext getContext(ReferenceSource topic, TopicViewModel view);
}
