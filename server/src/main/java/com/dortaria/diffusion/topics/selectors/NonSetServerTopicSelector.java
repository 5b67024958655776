/*
 * Shared defaults for server selectors with a single descendant qualifier. They expand a matched
 * node into the nodes that are selected, and they locate a selector's path prefix in a tree. The
 * qualifier decides whether the matched node, its descendants, or both are passed on. The ranged
 * forms also consult a TreeFilter: testBranch prunes a branch, test decides on a node, and
 * accumulate runs before each accepted node reaches the consumer. Reverse selection emits
 * descendants in post-order, before the matched node itself. Implementations supply
 * getDescendantQualifier and sharesPrefixWithPath, and cheapSelects and the publisher flags are
 * derived from them.
 */
package com.dortaria.diffusion.topics.selectors;

import com.dortaria.diffusion.topics.tree.TopicPathUtilities;
import com.dortaria.diffusion.topics.tree.TreeNode;
import com.dortaria.diffusion.topics.tree.TreeRange;
import com.dortaria.diffusion.topics.tree.TreeRoot;

import java.util.function.Consumer;

/**
 * Equivalent of the generic
 * {@link com.dortaria.diffusion.client.topics.TopicSelector}.
 *
 */
@SuppressWarnings("unchecked")
interface NonSetServerTopicSelector extends InternalTopicSelector {
    /**
     * Gets the descendant qualifier of this topic selector.
     *
     * @return the descendant qualifier of this topic selector
     */
    DescendantQualifier getDescendantQualifier();

    default <T extends TreeNode<T>> void selectDescendants(
        T node, Consumer<T> result) {
        DescendantQualifier dq = getDescendantQualifier();
        if (dq.includesMatch()) {
            result.accept(node);
        }

        if (dq.includesDescendants()) {
            // The visitor always returns true, so every descendant is visited and passed on.
            node.visitDescendants((n, l) -> {
                    result.accept(n);
                    return true;
                });
        }
    }

    default <T extends TreeNode<T>> void selectDescendants(
        T node, int depth, Consumer<T> consumer,
        TreeRange range, TreeFilter<? super T> filter) {

        TreeRoot.TreeRangeVisitor<T> visitor = new TreeRoot.TreeRangeVisitor<T>() {
            @Override
            public boolean visit(T n, int depth, TreeRange range) {
                // A rejected branch returns false, so the walk does not go beneath n.
                if (!filter.testBranch(n, depth)) {
                    return false;
                }

                // A node outside the range is not emitted but still returns true, leaving the walk
                // to go on beneath it.
                if (range.contains(n)) {
                    switch (filter.test(n, depth)) {
                        case ACCEPT:
                            filter.accumulate(n, depth);
                            consumer.accept(n);
                            return true;
                        // LIMIT_REACHED stops the walk; any other result that is not ACCEPT falls
                        // through to return true.
                        case LIMIT_REACHED:
                            return false;
                    }
                }

                return true;
            }
        };

        DescendantQualifier dq = getDescendantQualifier();
        // If the matched node itself ends the walk, its descendants are not visited either.
        if (dq.includesMatch() && !visitor.visit(node, depth, range)) {
            return;
        }

        if (dq.includesDescendants()) {
            node.visitDescendants(visitor, depth, range);
        }
    }

    @FunctionalInterface
    interface DescendantSelector<T extends TreeNode<T>> {
        void select(
            T node, int depth, Consumer<T> consumer,
            TreeRange range, TreeFilter<? super T> filter);
    }

    default <T extends TreeNode<T>> void reverseSelectDescendants(
        T node, int depth, Consumer<T> consumer,
        TreeRange range, TreeFilter<? super T> filter) {

        DescendantQualifier dq = getDescendantQualifier();
        // Descendants are handled first when the qualifier includes them, so they reach the
        // consumer before the matched node.
        if (dq.includesDescendants() && filter.testBranch(node, depth)) {
            TreeRoot.ReverseTreeRangeVisitor<T> visitor =
                new TreeRoot.ReverseTreeRangeVisitor<T>() {
                @Override
                public boolean visit(T n, int depth, TreeRange range) {
                    // Out-of-range nodes are always descended into; in-range nodes are entered
                    // only if the filter allows their branch.
                    return !range.contains(n) || filter.testBranch(n, depth);
                }

                @Override
                public void postOrder(T n, int depth, TreeRange range) {
                    // Emitting from postOrder means children are passed on before their parent.
                    if (range.contains(n) &&
                        filter.test(n, depth) == TreeFilter.TestResult.ACCEPT) {
                        filter.accumulate(n, depth);
                        consumer.accept(n);
                    }
                }
            };

            node.reverseVisitDescendants(visitor, depth, range);
        }

        // The matched node comes last, after any descendants, and it goes through the same range
        // and filter checks.
        if (dq.includesMatch() &&
            range.contains(node) &&
            filter.test(node, depth) == TreeFilter.TestResult.ACCEPT) {
            filter.accumulate(node, depth);
            consumer.accept(node);
        }
    }

    @Override
    default SelectionResult cheapSelects(String topicPath) {
        // A path that shares no prefix with the selector cannot be selected; otherwise the answer
        // is left to confirmSelects.
        return sharesPrefixWithPath(topicPath) ?
            SelectionResult.UNKNOWN : SelectionResult.DOES_NOT_SELECT;
    }

    @Override
    default boolean publisherSelectsAllInclusive() {
        return getDescendantQualifier() ==
            DescendantQualifier.MATCH_AND_DESCENDANTS;
    }

    @Override
    default boolean publisherSelectsAllBelow() {
        return getDescendantQualifier() ==
            DescendantQualifier.DESCENDANTS_OF_MATCH;
    }

    boolean sharesPrefixWithPath(String topicPath);

    @FunctionalInterface
    interface PrefixNodeConsumer<T extends TreeNode<T>> {
        void accept(TreeRoot<T> node, int depthFromRoot);
    }

    /**
     * An empty prefix stands for the whole tree, at depth 0. Otherwise the prefix node is looked
     * up and its depth is taken from countParts of its path. If no node exists at the prefix, the
     * action is not called.
     */
    default <T extends TreeNode<T>> void applyToPrefixNode(
        TreeRoot<T> tree, PrefixNodeConsumer<T> action) {

        String prefix = getPathPrefix();
        if (prefix.isEmpty()) {
            action.accept(tree, 0);
        }
        else {
            TreeNode<T> node = tree.findDescendant(prefix);
            if (node != null) {
                int depth = TopicPathUtilities.countParts(node.getPath());
                action.accept(node, depth);
            }
        }
    }
}
