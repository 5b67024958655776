/*
 * Acts as the root of the topic tree and keeps two indexes alongside the child array it inherits:
 * a concurrent map from path to topic node and an int map from topic id to topic. Path lookups
 * read the concurrent map without locking, while every access to the id map synchronises on that
 * map. Finding a descendant from the root is a direct path lookup rather than a walk, and range
 * visits start from the root's children.
 */
package com.dortaria.diffusion.topics;

import com.carrotsearch.hppc.IntObjectMap;
import com.dortaria.diffusion.collections.HPPCFactory;
import com.dortaria.diffusion.topics.selectors.InternalTopicSelector;
import com.dortaria.diffusion.topics.tree.TreeRoot;
import com.dortaria.diffusion.topics.tree.TreeRange;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

import net.jcip.annotations.GuardedBy;

/**
 * This class represents the root of the tree.
 * <p>
 * It holds an index of all topic nodes by path and of all topics by id
 * to allow for easy searching.
 *
 */
public final class TopicTreeImpl extends TopicTreeNodeImpl implements TopicTree {

  /* Index of topic nodes by path */
  private final Map<String, TopicNode> theTopicNodes = new ConcurrentHashMap<>(256, 0.75f, 4);

  /* Index of topics by id */
  @GuardedBy("theTopicsById")
  private final IntObjectMap<Topic> theTopicsById = HPPCFactory.createIntObjectMap();

  @Override
  public Topic findTopic(String path) {
    TopicNode topicNode = theTopicNodes.get(path);
    // A path may index a node that is not a Topic; findTopic then returns null, just as it does
    // for an unknown path.
    return topicNode instanceof Topic ? (Topic) topicNode : null;
  }

  @Override
  public <E extends TopicNode> Stream<E> streamOf(Class<? extends E> clazz) {
    return theTopicNodes
        .values()
        .stream()
        .filter(clazz::isInstance)
        .map(clazz::cast);
  }

  @Override
  public Topic getTopicById(int id) {
    synchronized (theTopicsById) {
      return theTopicsById.get(id);
    }
  }

  @Override
  public TopicNode findDescendant(final String remainder) {
    return theTopicNodes.get(remainder);
  }

  @Override
  public void addTopicNodeToIndex(final TopicNode topicNode) {
    theTopicNodes.put(topicNode.getPath(), topicNode);
  }

  @Override
  public boolean removeTopicNodeFromIndex(final TopicNode topicNode) {
    // Removes the entry only while the path still maps to this exact node, so a stale node cannot
    // evict a newer node at the same path.
    return theTopicNodes.remove(topicNode.getPath(), topicNode);
  }

  @Override
  public void addTopicToIdIndex(Topic topic) {
    synchronized (theTopicsById) {
      // A second topic with the same id replaces the first in the index.
      theTopicsById.put(topic.getTopicId(), topic);
    }
  }

  @Override
  public void removeTopicFromIdIndex(final Topic topic) {
    synchronized (theTopicsById) {
      // Unlike removeTopicNodeFromIndex, this removes by id alone without checking that the entry
      // is this topic.
      theTopicsById.remove(topic.getTopicId());
    }
  }

  @Override
  public List<Topic> selectTopicsUnordered(InternalTopicSelector topicSelector) {
    List<Topic> selected = new ArrayList<>();
    // The selector passes each matching Topic to the list's add, in whatever order it finds them.
    topicSelector.selectFromUnordered(this, Topic.class, selected::add);
    return selected;
  }

  @Override
  public void visitDescendants(TreeRoot.TreeRangeVisitor<TopicNode> visitor, int level, TreeRange range) {
    range.visitRootDescendants(visitor, children(), level);
  }

  @Override
  public void reverseVisitDescendants(TreeRoot.ReverseTreeRangeVisitor<TopicNode> visitor, int level,
      TreeRange range) {
    range.reverseVisitRootDescendants(visitor, children(), level);
  }
}
