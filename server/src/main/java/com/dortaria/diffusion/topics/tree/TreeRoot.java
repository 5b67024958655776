package com.dortaria.diffusion.topics.tree;

import java.util.function.Predicate;

/**
 * Represents the root of a tree of nodes.
 */
public interface TreeRoot<T extends TreeNode<T>> {

    /**
     * Retrieve the number of child nodes of this node.
     *
     * @return the number of immediate children of this node
     */
    int getNumberOfChildren();

    /**
     * Tests whether there is a descendant (child nodes of this node and any of its children, and so forth) that
     * matches a predicate.
     *
     * @param function predicate with which to test nodes
     * @param prune if a nested node matches this predicate, that node and all its descendants will not be visited
     * @return whether a descendant matched the predicate
     */
    boolean hasDescendant(Predicate<? super T> function, Predicate<? super T> prune);

    /**
     * Find a descendant of this node.
     *
     * @param path topic path of a descendant of this node
     * @return descendant specified by the path
     */
    T findDescendant(String path);

    /**
     * Visit descendants of this node.
     *
     * @param visitor visitor to use
     */
    default void visitDescendants(final TreeVisitor<T> visitor) {
        // Level 0 is this node. Its children are visited at level 1, matching the level + 1 that
        // TreeRange passes down.
        visitDescendants(visitor, 0);
    }

    /**
     * Visit descendants of this node of a given type. Descendants of other types are not passed to the visitor, but
     * their own descendants are still visited.
     *
     * @param <R> common supertype of descendants
     * @param clazz class of descendants to visit
     * @param visitor visitor to use on each visited descendant
     */
    default <R> void visitDescendants(final Class<? extends R> clazz, final TreeVisitor<R> visitor) {
        // Nodes of other types return true so the walk still descends below them. For matching
        // nodes, the visitor decides whether to continue.
        visitDescendants((t, l) -> !clazz.isInstance(t) || visitor.visit(clazz.cast(t), l));
    }

    /**
     * Internal method for visiting descendants.
     *
     * @param visitor visitor to use
     * @param level level of this node
     */
    void visitDescendants(final TreeVisitor<T> visitor, final int level);

    /**
     * Visit all descendants in reverse order, with post-order callbacks.
     *
     * @param visitor visitor to use
     * @param level level of this node
     */
    void reverseVisitDescendants(final ReverseTreeVisitor<T> visitor, final int level);

    /**
     * Visit all descendants in a given range in tree order.
     *
     * @param visitor visitor to use
     * @param level level of this node
     * @param range range to constrain visit within
     */
    void visitDescendants(final TreeRangeVisitor<T> visitor, final int level, final TreeRange range);

    /**
     * Visit all descendants in a given range in reverse order.
     *
     * @param visitor visitor to use
     * @param level level of this node
     * @param range range to constrain visit within
     */
    void reverseVisitDescendants(final ReverseTreeRangeVisitor<T> visitor, final int level, final TreeRange range);

    /**
     * Visitor that visits nodes as the tree is traversed.
     *
     * @param <T> type of node
     */
    interface TreeVisitor<T> {

        /**
         * Visit a node.
         *
         * @param node node to visit
         * @param level level of node
         * @return whether to continue processing its children
         */
        boolean visit(T node, int level);
    }

    /**
     * Visitor that also has post-order traversal.
     *
     * @param <T> type of node
     */
    interface ReverseTreeVisitor<T extends TreeNode<T>> extends TreeVisitor<T> {

        /**
         * Called after a node and any of its visited children have been processed. If
         * {@link #visit(Object, int)} was called n times, then {@link #postOrder(Object, int)} will be called n times.
         *
         * @param node node to visit
         * @param level level of node
         */
        void postOrder(T node, int level);
    }

    /**
     * A visitor that visits a range of trees.
     *
     * @param <T> type of node
     */
    interface TreeRangeVisitor<T extends TreeNode<T>> extends TreeVisitor<T> {

        /**
         * Visit a node with a surrounding range.
         *
         * @param node node to visit
         * @param level level of node
         * @param range range to constrain visit within
         * @return whether to continue processing its children
         */
        boolean visit(T node, int level, TreeRange range);

        /**
         * Visit a node within the whole range.
         *
         * @param node node to visit
         * @param level level of node
         * @return whether to continue processing its children
         */
        @Override
        default boolean visit(T node, int level) {
            // Children lying wholly inside a range are visited through this two-argument form. A
            // range visitor therefore receives TREE for them rather than the enclosing range.
            return visit(node, level, TreeRange.TREE);
        }

        /**
         * Apply this visitor to a tree.
         *
         * @param tree tree to visit
         * @param level level of {@code tree}
         * @param range range to constrain visit within
         */
        default void apply(TreeRoot<T> tree, int level, TreeRange range) {
            // This dispatches to the range-aware traversal of the tree, starting from the given
            // level.
            tree.visitDescendants(this, level, range);
        }
    }

    /**
     * A visitor that visits a range of trees in reverse order.
     *
     * @param <T> type of node
     */
    interface ReverseTreeRangeVisitor<T extends TreeNode<T>> extends TreeRangeVisitor<T>, ReverseTreeVisitor<T> {

        /**
         * Called after a node and any of its visited children have been processed. If
         * {@link #visit(Object, int, TreeRange)} was called n times, then {@link #postOrder(Object, int, TreeRange)}
         * will be called n times.
         *
         * @param node node to visit
         * @param level level of node
         * @param range range to constrain original visit within
         */
        void postOrder(T node, int level, TreeRange range);

        /**
         * Post-order callback within the whole range.
         *
         * @param node node to visit
         * @param level level of node
         */
        @Override
        default void postOrder(T node, int level) {
            // Children visited without range checks reach postOrder through this form, so they
            // also report TREE as their range.
            postOrder(node, level, TreeRange.TREE);
        }

        /**
         * Apply this visitor to a tree.
         *
         * @param tree tree to visit
         * @param level level of {@code tree}
         * @param range range to constrain visit within
         */
        @Override
        default void apply(TreeRoot<T> tree, int level, TreeRange range) {
            // Overriding apply makes a reverse visitor traverse in reverse order even when it is
            // called through a TreeRangeVisitor reference.
            tree.reverseVisitDescendants(this, level, range);
        }
    }
}
