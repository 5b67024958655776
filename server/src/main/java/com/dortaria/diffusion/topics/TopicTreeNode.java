package com.dortaria.diffusion.topics;

import com.dortaria.diffusion.topics.tree.TreeRoot;

import java.util.function.Consumer;

/**
 * A topic tree node. This provides up-tree and down-tree support.
 *
 */
public interface TopicTreeNode extends TreeRoot<TopicNode> {

    /**
     * @return the parent of this node or {@code null} if this is the root.
     */
    TopicTreeNode getParent();

    /**
     * Sets the parent of this node.
     *
     * @param parent the new parent (may be {@code null})
     */
    void setParent(TopicTreeNode parent);

    /**
     * Adds a child, throwing {@link IllegalArgumentException} if one with the same path already exists.
     *
     * @param topicNode     the new child
     *
     * @throws IllegalArgumentException if a child with the same path already exists
     */
    void putChild(TopicNode topicNode);

    /**
     * Detaches a child TopicNode from this node.
     *
     * @param topicNode the child to be removed
     *
     * @throws IllegalArgumentException if the node is not currently a child of this node.
     */
    void detachChild(TopicNode topicNode);

    /**
     * Replaces the old child with the new child, which must have the same path.
     *
     * @throws IllegalArgumentException if the new child has a parent already, has a different path, or the old child
     *             is not a child of this node.
     */
    void replaceChild(TopicNode oldChild, TopicNode newChild);

    /**
     * For each descendant topic, apply the given consumer
     *
     * @param consumer the consumer of the descendant topics
     */
    default void forEachDescendantTopic(Consumer<Topic> consumer) {
        // Only nodes that are Topics reach the consumer. Returning true continues below every
        // node, so the whole subtree is covered.
        visitDescendants(Topic.class, (t, l) -> {
            consumer.accept(t);
            return true;
        });
    }

    /**
     * For each descendant, apply the given consumer
     *
     * @param consumer the consumer of the descendant
     */
    default void forEachDescendant(Consumer<TopicNode> consumer) {
        // Each node reaches the consumer before its own children, and every level below this node
        // is visited.
        visitDescendants((t, l) -> {
            consumer.accept(t);
            return true;
        });
    }

}
