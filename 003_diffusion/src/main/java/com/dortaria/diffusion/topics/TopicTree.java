package com.dortaria.diffusion.topics;

import com.dortaria.diffusion.topics.selectors.InternalTopicSelector;

import java.util.List;

/**
 * A representation of the entire topic tree.
 *
 */
public interface TopicTree extends TopicTreeNode {

    /**
     * Finds the topic for the given path
     *
     * @param path topic path
     *
     * @return the topic or null if there is no topic at the given path
     */
    Topic findTopic(String path);

    /**
     * Finds the topic for the given id
     *
     * @param topicId topic id
     *
     * @return the topic or null if there is no topic with the given id
     */
    Topic getTopicById(int topicId);

    /**
     * Inserts into the index of topic nodes, blindly.
     *
     * @param topicNode topicNode to index
     */
    void addTopicNodeToIndex(TopicNode topicNode);

    /**
     * Removes from the index of topic nodes.
     *
     * @param topicNode topicNode to remove from index
     */
    void removeTopicNodeFromIndex(TopicNode topicNode);

    /**
     * Inserts into the index of topics by id, blindly.
     *
     * @param topic topic to index
     */
    void addTopicToIdIndex(Topic topic);

    /**
     * Removes from the index of topics by id.
     *
     * @param topic topic to remove from index
     */
    void removeTopicFromIdIndex(Topic topic);

    /**
     * Selects matching topics from the tree without maintaining order.
     *
     * @param selector the selector to use
     *
     * @return the list of selected topics
     */
    List<Topic> selectTopicsUnordered(InternalTopicSelector selector);

}
