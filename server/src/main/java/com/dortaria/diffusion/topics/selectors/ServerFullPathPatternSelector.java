/*
 * Selects topic-tree nodes whose full path matches a regular expression, searching below the node
 * at the selector's path prefix. Each traversal tests the path of each visited node against the
 * tree pattern. On a match it hands the node to the shared selectDescendants or
 * reverseSelectDescendants logic, which applies the descendant qualifier. The range-and-filter
 * forms use private visitor classes: one for forward order and two for reverse order, chosen by
 * whether the qualifier includes descendants. Nothing is selected when the prefix is non-empty and
 * has no node in the tree.
 */
package com.dortaria.diffusion.topics.selectors;

import com.dortaria.diffusion.topics.tree.TreeNode;
import com.dortaria.diffusion.topics.tree.TreeRange;
import com.dortaria.diffusion.topics.tree.TreeRoot;

import java.util.function.Consumer;
import java.util.regex.Pattern;

import net.jcip.annotations.Immutable;

@Immutable
final class ServerFullPathPatternSelector
    extends FullPathPatternSelector
    implements NonSetServerTopicSelector {

    /**
     * The pattern tested against the full path of each visited node; it is the constructor's first
     * argument and is also passed to the superclass.
     */
    private final Pattern selectTreePattern;

    ServerFullPathPatternSelector(
            Pattern selectsTreePattern,
            Pattern selectsPattern,
            SelectorComponents components) {

        super(selectsTreePattern, selectsPattern, components);
        this.selectTreePattern = selectsTreePattern;
    }

    @Override
    public <T extends TreeNode<T>> void selectFrom(
        TreeRoot<T> tree, Consumer<T> result) {

        // A node whose path does not match returns true, so the walk goes on beneath it looking
        // for deeper matches.
        applyToPrefixNode(tree, (node, depth) -> node.visitDescendants((n, l) -> {
            if (patternMatches(n)) {
                selectDescendants(n, result);
                // Stop descending if the matched node's descendants have
                // already been selected; otherwise keep looking for further
                // matches below it.
                return !getDescendantQualifier().includesDescendants();
            }
            return true;
        }));
    }

    @Override
    public <T extends TreeNode<T>> void selectFrom(
        TreeRoot<T> tree, TreeRange range, TreeFilter<? super T> filter,
        Consumer<T> consumer) {

        visitPrefixNode(
            tree, range, new SelectFromRangeVisitor<>(consumer, filter));
    }

    @Override
    public <T extends TreeNode<T>> void reverseSelectFrom(
        TreeRoot<T> tree, TreeRange range, TreeFilter<? super T> filter,
        Consumer<T> consumer) {

        // With descendants included, matches are expanded top-down and the walk stops below them.
        // Without descendants, each node must be tested after its children so that the output
        // stays in reverse order.
        if (getDescendantQualifier().includesDescendants()) {
            visitPrefixNode(tree, range,
                new ReverseSelectFromRangeWithDescendantsVisitor<>(
                    consumer, filter));
        }
        else {
            visitPrefixNode(tree, range,
                new ReverseSelectFromRangeWithoutDescendantsVisitor<>(
                    consumer, filter));
        }
    }

    private <T extends TreeNode<T>> void visitPrefixNode(
        TreeRoot<T> tree, TreeRange range, TreeRoot.TreeRangeVisitor<T> visitor) {

        // Passes the prefix node and its depth from applyToPrefixNode to visitor.apply, together
        // with the range.
        applyToPrefixNode(tree, (node, depth) -> visitor.apply(node, depth, range));
    }

    private <T extends TreeNode<?>> boolean patternMatches(T node) {
        // matches() requires the whole path to match the pattern, not just a part of it.
        return selectTreePattern.matcher(node.getPath()).matches();
    }


    /**
     * Forward range visitor: it prunes on testBranch, expands each match through
     * selectDescendants, and otherwise continues downwards.
     */
    private final class SelectFromRangeVisitor<T extends TreeNode<T>>
        implements TreeRoot.TreeRangeVisitor<T> {

        private final Consumer<T> consumer;
        private final TreeFilter<? super T> filter;

        SelectFromRangeVisitor(Consumer<T> consumer, TreeFilter<? super T> f) {
            this.consumer = consumer;
            this.filter = f;
        }

        @Override
        public boolean visit(T node, int depth, TreeRange range) {
            if (!filter.testBranch(node, depth)) {
                // Quick exit to short circuit filter test.
                return false;
            }

            if (patternMatches(node)) {
                // selectDescendants applies the range and the filter itself, so this visitor does
                // not check range membership for the match.
                selectDescendants(node, depth, consumer, range, filter);
                // Traversal of descendants can be stopped if:
                // 1) The descendants have already been selected because
                //    they belong to the selector.
                // 2) The filter rejects the branch after accepting the
                //    matched node.
                return !getDescendantQualifier().includesDescendants() &&
                       filter.testBranch(node, depth);
            }

            return true;
        }
    }


    /**
     * Reverse visitor for qualifiers that include descendants. postOrder does nothing because all
     * emission happens inside reverseSelectDescendants for the first match on each branch.
     */
    private final class ReverseSelectFromRangeWithDescendantsVisitor<T extends TreeNode<T>>
        implements TreeRoot.ReverseTreeRangeVisitor<T> {

        private final Consumer<T> consumer;
        private final TreeFilter<? super T> filter;

        ReverseSelectFromRangeWithDescendantsVisitor(
            Consumer<T> consumer, TreeFilter<? super T> filter) {
            this.consumer = consumer;
            this.filter = filter;
        }

        @Override
        public void postOrder(
            @SuppressWarnings("unused") T node,
            @SuppressWarnings("unused") int depth,
            @SuppressWarnings("unused") TreeRange range) {
            // Nothing to do here.
        }

        @Override
        public boolean visit(T node, int depth, TreeRange range) {
            if (!filter.testBranch(node, depth)) {
                // Quick exit to short circuit filter test.
                return false;
            }

            if (patternMatches(node)) {
                reverseSelectDescendants(node, depth, consumer, range, filter);
                // The node and its descendants have already been processed.
                // No need to go any deeper.
                return false;
            }

            return true;
        }
    }


    /**
     * Reverse visitor for qualifiers without descendants. visit descends everywhere and each node
     * is tested in postOrder, so a match deep in a branch is emitted before a matching ancestor.
     */
    private final class ReverseSelectFromRangeWithoutDescendantsVisitor<T extends TreeNode<T>>
        implements TreeRoot.ReverseTreeRangeVisitor<T> {

        private final Consumer<T> consumer;
        private final TreeFilter<? super T> filter;

        ReverseSelectFromRangeWithoutDescendantsVisitor(
            Consumer<T> consumer, TreeFilter<? super T> filter) {
            this.consumer = consumer;
            this.filter = filter;
        }

        @Override
        public boolean visit(
            @SuppressWarnings("unused") T node,
            @SuppressWarnings("unused") int depth,
            @SuppressWarnings("unused") TreeRange range) {
            // Matching is done in post-order.
            return true;
        }

        @Override
        public void postOrder(T node, int depth, TreeRange range) {
            // Descendants have been processed already.
            if (filter.testBranch(node, depth) && patternMatches(node)) {
                // Because the qualifier excludes descendants, reverseSelectDescendants can emit at
                // most this node, and only if it is in range and accepted by the filter.
                reverseSelectDescendants(node, depth, consumer, range, filter);
            }
        }
    }
}
