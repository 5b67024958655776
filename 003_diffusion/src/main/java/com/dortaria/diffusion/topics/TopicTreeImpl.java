/*
 * The root of the topic hierarchy, which keeps two flat lookup indexes beside the ordered children
 * it inherits from the base node class. One is a concurrent map from full path to node; the other
 * maps topic id to topic. The inherited child methods do not touch either index, so callers must
 * keep both in step with the tree themselves. Path lookups read the concurrent map without
 * locking, while the id map is only read and written inside blocks synchronized on the map itself.
 */
package com.dortaria.diffusion.topics;

import com.carrotsearch.hppc.IntObjectMap;
import com.dortaria.diffusion.collections.HPPCFactory;
import com.dortaria.diffusion.topics.selectors.InternalTopicSelector;
import com.dortaria.diffusion.topics.tree.TreeRange;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.jcip.annotations.GuardedBy;

/**
 * Topic tree
 * <p>
 * A hierarchy of topic nodes, indexed by path and by topic id.
 *
 */
public final class TopicTreeImpl extends TopicTreeNodeImpl implements TopicTree {

    /**
     * Full path to node. A put replaces any entry with the same path.
     */
    private final Map<String, TopicNode> theTopicNodes = new ConcurrentHashMap<>(256, .75f, 4);

    /**
     * Index of topics by id.
     */
    @GuardedBy("theTopicsById")
    private final IntObjectMap<Topic> theTopicsById = HPPCFactory.createIntObjectMap();

    @Override
    public Topic findTopic(String path) {
        TopicNode node = theTopicNodes.get(path);
        // Returns null both when nothing is at the path and when the node there is a plain node
        // rather than a Topic.
        return node instanceof Topic ? ((Topic) node) : null;
    }

    @Override
    public Topic getTopicById(int topicId) {
        // The id map is not a concurrent structure, so every access to it synchronizes on the map.
        synchronized (theTopicsById) {
            return theTopicsById.get(topicId);
        }
    }

    @Override
    public TopicNode findDescendant(String topicPath) {
        // The root takes the full path as is; other nodes prefix their own path and a slash before
        // looking up here.
        return theTopicNodes.get(topicPath);
    }

    @Override
    public void addTopicNodeToIndex(TopicNode topicNode) {
        theTopicNodes.put(topicNode.getPath(), topicNode);
    }

    @Override
    public void removeTopicNodeFromIndex(TopicNode topicNode) {
        // Removal is keyed only by path, so it drops whatever node is stored under that path.
        theTopicNodes.remove(topicNode.getPath());
    }

    @Override
    public void addTopicToIdIndex(Topic topic) {
        synchronized (theTopicsById) {
            theTopicsById.put(topic.getTopicId(), topic);
        }
    }

    @Override
    public void removeTopicFromIdIndex(Topic topic) {
        synchronized (theTopicsById) {
            theTopicsById.remove(topic.getTopicId());
        }
    }

    @Override
    public List<Topic> selectTopicsUnordered(InternalTopicSelector selector) {
        final List<Topic> selected = new ArrayList<>();
        // The selector pushes each match into the list through selected::add, in the order it
        // visits them.
        selector.selectFromUnordered(this, Topic.class, selected::add);

        return selected;
    }

    @Override
    public void visitDescendants(TreeRangeVisitor<TopicNode> visitor, int level, TreeRange range) {
        // The root form of the range visit passes no path prefix, and children() gives the trimmed
        // array.
        range.visitRootDescendants(visitor, children(), level);
    }

    @Override
    public void reverseVisitDescendants(ReverseTreeRangeVisitor<TopicNode> visitor, int level, TreeRange range) {
        range.reverseVisitRootDescendants(visitor, children(), level);
    }

}
