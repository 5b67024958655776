package com.dortaria.diffusion.topics;

import com.dortaria.diffusion.api.internal.topic.TopicContext;
import com.dortaria.diffusion.topics.tree.TreeRange;

import net.jcip.annotations.ThreadSafe;

/**
 * A particular {@link TopicNode} that has both a path and a {@link TopicContext}.
 *
 */
@ThreadSafe
public class TopicNodeImpl extends TopicTreeNodeImpl implements TopicNode {
    private final String thePath;
    private final TopicContext theContext;

    /**
     * Constructor.
     *
     * @param path    The path in the topic tree
     * @param context The context in which this node is bound
     */
    public TopicNodeImpl(String path, TopicContext context) {
        thePath = path;
        theContext = context;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final String getPath() {
        return thePath;
    }

    @Override
    public boolean isPotentialSessionPath() {
        // Plain nodes never report a session path. The method is not final, so subclasses can
        // answer differently.
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final String getParentPath() {
        TopicTreeNode p = getParent();
        // A top-level node's parent is the tree root, which is not a TopicNodeImpl, so such nodes
        // have a null parent path.
        return (p instanceof TopicNodeImpl) ? ((TopicNodeImpl) p).getPath() : null;
    }

    /**
     * @return The context in which this node is bound
     */
    protected final TopicContext getContext() {
        return theContext;
    }

    @Override
    public final TopicNode findDescendant(String path) {
        // Relative lookup through the tree's path index: from node "a/b", the path "c" finds
        // "a/b/c".
        return theContext.getTopicTree().findDescendant(getPath() + '/' + path);
    }

    @Override
    public final void visitDescendants(TreeRangeVisitor<TopicNode> visitor, int level, TreeRange range) {
        range.visitNodeDescendants(visitor, getPath(), children(), level);
    }

    @Override
    public final void reverseVisitDescendants(ReverseTreeRangeVisitor<TopicNode> visitor, int level, TreeRange range) {
        range.reverseVisitNodeDescendants(visitor, getPath(), children(), level);
    }

    @Override
    public String toString() {
        return getPath();
    }

}
