/*
 * Selects tree nodes for a selector whose path is split into parts, each with its own predicate
 * and an optional literal. Each method finds the prefix node through applyToPrefixNode and walks
 * below it with a visitor that tests the level's predicate against the node's last path part. A
 * node that passes at the final level is handed to selectDescendants, or reverseSelectDescendants,
 * which selects it and what lies below it. When a node has more than four children and the next
 * part has a literal, the visitor looks up that one child directly instead of walking every child.
 * The range visitors also test the filter's branch check and pass the range and filter on.
 */
package com.dortaria.diffusion.topics.selectors;

import com.dortaria.diffusion.topics.tree.TreeNode;
import com.dortaria.diffusion.topics.tree.TreeRange;
import com.dortaria.diffusion.topics.tree.TreeRoot;

import java.util.function.Consumer;

import net.jcip.annotations.Immutable;

/**
 * Extends {@link SplitPathPatternSelector}, and implements the server-specific interfaces.
 *
 * @see NonSetServerTopicSelector
 */
@Immutable
final class ServerSplitPathPatternSelector
    extends SplitPathPatternSelector
    implements NonSetServerTopicSelector {

    /**
     * Indexed by level, with null where a part has no literal. literals[depth] is the literal for
     * the part after depth, because predicates are read at depth - 1.
     */
    private final String[] literals;

    ServerSplitPathPatternSelector(
        AbstractTopicSelectorParserImpl.StringPredicate[] predicates,
        String[] literals,
        SelectorComponents components) {
        super(predicates, literals, components);
        this.literals = literals;
    }

    @Override
    public <T extends TreeNode<T>> void selectFrom(TreeRoot<T> tree, Consumer<T> consumer) {
        applyToPrefixNode(tree,
            (node, depth) -> node.visitDescendants(
                new SelectFromVisitor<>(tree, consumer)));
    }

    @Override
    public <T extends TreeNode<T>> void selectFrom(
        TreeRoot<T> tree, final TreeRange range, final TreeFilter<? super T> filter, Consumer<T> consumer) {

        applyToPrefixNode(tree,
            (node, depth) -> new SelectFromRangeVisitor<>(tree, depth, consumer, filter).apply(node, 0, range));
    }

    @Override
    public <T extends TreeNode<T>> void reverseSelectFrom(
        TreeRoot<T> tree, final TreeRange range, final TreeFilter<? super T> filter, Consumer<T> consumer) {

        applyToPrefixNode(tree,
            (node, depth) -> new ReverseSelectFromRangeVisitor<>(tree, depth, consumer, filter)
                .apply(node, 0, range));
    }

    /**
     * Gives the offset of the node's last path part. For a path a/b/c with parent a/b this returns
     * 4, so the predicate tests only c. A node without a parent is tested on its whole path.
     */
    private static <T extends TreeNode<T>> int pathStart(T node) {
        String parentPath = node.getParentPath();
        return parentPath != null ? parentPath.length() + 1 : 0;
    }

    /**
     * Receiver to enumerate nodes
     * <p>
     * The visitor visits portions of the tree that might contain matching patterns, and the consumer is applied to any
     * matching node.
     */
    private final class SelectFromVisitor<T extends TreeNode<T>> implements TreeRoot.TreeVisitor<T> {
        private final TreeRoot<T> tree;
        private final Consumer<T> consumer;

        private SelectFromVisitor(TreeRoot<T> tree, Consumer<T> consumer) {
            this.tree = tree;
            this.consumer = consumer;
        }

        @Override
        public boolean visit(T node, int depth) {
            // Returning true lets the walk descend into the node's children; returning false
            // prunes them.
            AbstractTopicSelectorParserImpl.StringPredicate[] predicates = predicates();
            AbstractTopicSelectorParserImpl.StringPredicate predicate = predicates[depth -1];
            String path = node.getPath();
            if (!predicate.test(path, pathStart(node), path.length())) {
                return false;
            }

            if (depth < predicates.length) {
                // intermediate node
                return handleLiteral(node, depth);
            } else {
                // match
                selectDescendants(node, consumer);
                // The match has already been handed to selectDescendants, so the walk must not
                // descend again.
                return false;
            }
        }

        /**
         * Returns true to let the ordinary walk continue. Returns false when a direct lookup of
         * the literal child has already handled the subtree.
         */
        private boolean handleLiteral(T node, int depth) {
            // for nodes with many children, look up a literal next part directly
            if (node.getNumberOfChildren() > 4) {
                final String nextLiteral = literals[depth];
                if (nextLiteral != null) {
                    handleLiteral(node, depth, nextLiteral);
                    return false;
                }
            }
            return true;
        }

        private void handleLiteral(T node, int depth, String literal) {
            // If the node's path with the literal appended does not exist, nothing under this node
            // can match.
            T child = tree.findDescendant(node.getPath() + literal);
            if (child != null) {
                int childDepth = depth + 1;
                // could have arrived at a match
                if (childDepth < predicates().length) {
                    // intermediate node
                    if (handleLiteral(child, childDepth)) {
                        // intermediate node has not yet reached threshold - continue visit
                        child.visitDescendants(this, childDepth);
                    }
                } else {
                    // match
                    selectDescendants(child, consumer);
                }
            }
        }
    }

    /**
     * Receiver to enumerate nodes
     * <p>
     * The visitor visits portions of the tree that might contain matching patterns, and the consumer is applied to any
     * matching node.
     */
    private class SelectFromRangeVisitor<T extends TreeNode<T>> implements TreeRoot.TreeRangeVisitor<T> {
        private final TreeRoot<T> tree;
        /**
         * The depth of the prefix node, added to each level so that the filter and the selector
         * get depths counted from the tree root.
         */
        private final int prefixDepth;
        private final Consumer<T> consumer;
        private final TreeFilter<? super T> filter;
        /**
         * Either selectDescendants or reverseSelectDescendants, which is all that differs between
         * the forward and reverse walks.
         */
        private final DescendantSelector<T> selector;

        SelectFromRangeVisitor(
                TreeRoot<T> tree,
                int prefixDepth,
                Consumer<T> consumer,
                TreeFilter<? super T> limit) {
            this(tree, prefixDepth, consumer, limit,
                ServerSplitPathPatternSelector.this::selectDescendants);
        }

        protected SelectFromRangeVisitor(
            TreeRoot<T> tree,
            int prefixDepth,
            Consumer<T> consumer,
            TreeFilter<? super T> filter,
            DescendantSelector<T> selector) {
            this.tree = tree;
            this.prefixDepth = prefixDepth;
            this.consumer = consumer;
            this.filter = filter;
            this.selector = selector;
        }

        @Override
        public boolean visit(T node, int level, TreeRange range) {
            AbstractTopicSelectorParserImpl.StringPredicate[] predicates = predicates();
            AbstractTopicSelectorParserImpl.StringPredicate predicate = predicates[level -1];
            String path = node.getPath();
            final int depth = prefixDepth + level;

            // A branch the filter rejects is pruned before the predicate is even tested.
            if (filter.testBranch(node, depth)
                && predicate.test(path, pathStart(node), path.length())) {
                if (level < predicates.length) {
                    // intermediate node
                    return handleLiteral(node, level, range);
                } else {
                    // match
                    select(node, depth, range);
                    return false;
                }
            }
            return false;
        }

        private boolean handleLiteral(T node, int level, TreeRange range) {
            // for nodes with many children, look up a literal next part directly
            if (node.getNumberOfChildren() > 4) {
                final String nextLiteral = literals[level];
                if (nextLiteral != null) {
                    handleLiteral(node, level, nextLiteral, range);
                    return false;
                }
            }
            return true;
        }

        private void handleLiteral(T node, int level, String literal, TreeRange range) {
            T child = tree.findDescendant(node.getPath() + literal);
            if (child != null) {
                int childLevel = level + 1;
                // could have arrived at a match
                if (childLevel < predicates().length) {
                    // intermediate node
                    if (handleLiteral(child, childLevel, range)) {
                        // intermediate node has not yet reached threshold - continue visit
                        this.apply(child, childLevel, range);
                    }
                } else {
                    // match
                    select(child, prefixDepth + childLevel, range);
                }
            }
        }

        /**
         * The depth received here is already absolute.
         */
        private void select(T node, int depth, TreeRange range) {
            selector.select(node, depth, consumer, range, filter);
        }
    }

    /**
     * Shares every check with the forward visitor and only changes the descendant selector.
     */
    private final class ReverseSelectFromRangeVisitor<T extends TreeNode<T>>
        extends SelectFromRangeVisitor<T>
        implements TreeRoot.ReverseTreeRangeVisitor<T> {

        ReverseSelectFromRangeVisitor(
            TreeRoot<T> tree,
            int prefixDepth,
            Consumer<T> consumer, TreeFilter<? super T> limit) {
            super(tree,
                prefixDepth,
                consumer,
                limit,
                ServerSplitPathPatternSelector.this::reverseSelectDescendants);
        }

        /**
         * Nothing has to happen after a node's children are visited in reverse.
         */
        @Override
        public void postOrder(T node, int level, TreeRange range) {
        }
    }
}
