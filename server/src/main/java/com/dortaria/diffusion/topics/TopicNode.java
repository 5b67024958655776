package com.dortaria.diffusion.topics;

import com.dortaria.diffusion.topics.tree.TreeNode;

/**
 * An internal representation of a named node in the topic tree.
 */
public interface TopicNode extends TopicTreeNode, TreeNode<TopicNode> {

    /**
     * @return whether this topic node could be the path for a session.
     */
    boolean isPotentialSessionPath();

}
