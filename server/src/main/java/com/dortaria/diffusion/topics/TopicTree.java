package com.dortaria.diffusion.topics;

import com.dortaria.diffusion.topics.selectors.InternalTopicSelector;

import java.util.List;
import java.util.stream.Stream;

/**
 * The root of the topic tree, with indexes of topic nodes by path and of topics by id.
 *
 */
public interface TopicTree extends TopicTreeNode {

  /**
   * Finds a topic within the scope of the root.
   *
   * @param path topic path to find
   *
   * @return the topic node at the given path or null
   */
  Topic findTopic(String path);

  /**
   * Obtain a stream over all topic nodes of a specified type.
   *
   * @param clazz the class of the topic nodes.
   * @param <E> the {@link Class} type.
   * @return the {@link Stream} of topic nodes.
   */
  <E extends TopicNode> Stream<E> streamOf(Class<? extends E> clazz);

  /**
   * Returns the topic found by the given identity.
   *
   * @param id the topic id
   *
   * @return the identified topic
   */
  Topic getTopicById(int id);

  /**
   * Add a topic node to the name index.
   * @param topicNode the topic node.
   */
  void addTopicNodeToIndex(TopicNode topicNode);

  /**
   * Remove a topic node from the name index
   * @param topicNode the topic node.
   * @return true if node has been removed.
   */
  boolean removeTopicNodeFromIndex(TopicNode topicNode);

  /**
   * Add a topic to the id index
   * @param topic the topic.
   */
  void addTopicToIdIndex(Topic topic);

  /**
   * Remove a topic from the id index
   * @param topic the topic.
   */
  void removeTopicFromIdIndex(Topic topic);

  /**
   * Select the topics that match the specified selector.
   *
   * @param topicSelector  the topic selector
   *
   * @return the topics that match the specified selector.
   */
  List<Topic> selectTopicsUnordered(InternalTopicSelector topicSelector);
}
