package com.dortaria.diffusion.topics.views;

/**
 * Removes a reference topic that a topic view no longer produces from a source topic.
 */
@FunctionalInterface
public interface ReferenceTopicRemover {

    /**
     * Remove the reference topic at a path, if it was created by the view from the source.
     *
     * @param path the path of the reference topic
     * @param viewContext the topic view context
     * @param source the source topic
     */
    void remove(String path, TopicViewContext viewContext, ReferenceSource source);
}
