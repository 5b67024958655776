package com.dortaria.diffusion.topics.tree;

import com.dortaria.diffusion.topics.PathBinding;

/**
 * Represents a topic tree server node.
 */
public interface TreeNode<T extends TreeNode<T>> extends TreeRoot<T>, PathBinding {

    /**
     * Retrieve the path of this node's parent.
     *
     * @return parent path.
     */
    String getParentPath();
}
