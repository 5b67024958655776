package com.dortaria.diffusion.topics.selectors;

import com.dortaria.diffusion.topics.PathBinding;
import com.dortaria.diffusion.topics.tree.ServerTopicPathUtilities;

import java.util.function.Predicate;

import net.jcip.annotations.NotThreadSafe;

/**
 * Filters and limits the nodes a selector selects from a tree.
 * <p>
 * For each candidate node, {@link #test} is called; when the node is taken, {@link #accumulate} is called so that
 * stateful filters such as counts can record it.
 *
 * @param <T> the node type
 */
@NotThreadSafe
public abstract class TreeFilter<T extends PathBinding> {

    /**
     * The result of testing a node.
     */
    public enum TestResult {
        /** The node is accepted. */
        ACCEPT,
        /** The node is not accepted, but other nodes may be. */
        REJECT,
        /** The node is not accepted because a limit has been reached. */
        LIMIT_REACHED
    }

    /**
     * Test a node.
     *
     * @param node the node
     * @param depth the number of parts of the node's path
     * @return the result
     */
    public abstract TestResult test(T node, int depth);

    /**
     * Test whether the branch at a node may contain further accepted nodes. The default allows every branch.
     *
     * @param node the node at the root of the branch
     * @param depth the number of parts of the node's path
     * @return {@code false} if the branch should be skipped
     */
    public boolean testBranch(T node, int depth) {
        return true;
    }

    /**
     * Record that a node accepted by {@link #test} has been taken. Stateless filters record nothing.
     *
     * @param node the node
     * @param depth the number of parts of the node's path
     */
    public void accumulate(T node, int depth) {
    }

    /**
     * Reset the state recorded by {@link #accumulate}. Stateless filters have nothing to reset.
     */
    public void reset() {
    }

    /**
     * @return whether a node was refused because a limit was reached
     */
    public boolean limitReached() {
        return false;
    }

    /**
     * Combine this filter with another. A node is accepted only if both accept it.
     *
     * @param other the other filter
     * @return the combined filter
     */
    public TreeFilter<T> and(TreeFilter<? super T> other) {
        final TreeFilter<T> first = this;
        return new TreeFilter<T>() {
            @Override
            public TestResult test(T node, int depth) {
                final TestResult result = first.test(node, depth);
                return result == TestResult.ACCEPT ? other.test(node, depth) : result;
            }

            @Override
            public boolean testBranch(T node, int depth) {
                return first.testBranch(node, depth) && other.testBranch(node, depth);
            }

            @Override
            public void accumulate(T node, int depth) {
                first.accumulate(node, depth);
                other.accumulate(node, depth);
            }

            @Override
            public void reset() {
                first.reset();
                other.reset();
            }

            @Override
            public boolean limitReached() {
                return first.limitReached() || other.limitReached();
            }
        };
    }

    /**
     * @param <T> the node type
     * @return a filter that accepts every node
     */
    public static <T extends PathBinding> TreeFilter<T> unfiltered() {
        return predicateFilter(n -> true);
    }

    /**
     * @param predicate the predicate
     * @param <T> the node type
     * @return a filter that accepts the nodes that satisfy a predicate
     */
    public static <T extends PathBinding> TreeFilter<T> predicateFilter(Predicate<? super T> predicate) {
        return new TreeFilter<T>() {
            @Override
            public TestResult test(T node, int depth) {
                return predicate.test(node) ? TestResult.ACCEPT : TestResult.REJECT;
            }
        };
    }

    /**
     * @param limit the maximum number of nodes
     * @param <T> the node type
     * @return a filter that accepts no more than a number of nodes
     */
    public static <T extends PathBinding> TreeFilter<T> countFilter(int limit) {
        return new TreeFilter<T>() {
            private int count;
            private boolean reached;

            @Override
            public TestResult test(T node, int depth) {
                if (count < limit) {
                    return TestResult.ACCEPT;
                }
                reached = true;
                return TestResult.LIMIT_REACHED;
            }

            @Override
            public void accumulate(T node, int depth) {
                count++;
            }

            @Override
            public void reset() {
                count = 0;
                reached = false;
            }

            @Override
            public boolean limitReached() {
                return reached;
            }
        };
    }

    /**
     * A filter that limits the number of nodes taken below each branch at a given depth. Nodes at or above the depth
     * are not limited.
     *
     * @param branchDepth the depth of the branches
     * @param limit the maximum number of nodes taken below each branch
     * @param <T> the node type
     * @return the filter
     */
    public static <T extends PathBinding> TreeFilter<T> limitDeepBranches(int branchDepth, int limit) {
        return new TreeFilter<T>() {
            private String branch;
            private int count;

            private boolean isFull(T node, int depth) {
                return depth > branchDepth && count >= limit && branchOf(node).equals(branch);
            }

            private String branchOf(T node) {
                return ServerTopicPathUtilities.prefix(node.getPath(), branchDepth);
            }

            @Override
            public TestResult test(T node, int depth) {
                return isFull(node, depth) ? TestResult.REJECT : TestResult.ACCEPT;
            }

            @Override
            public boolean testBranch(T node, int depth) {
                return !isFull(node, depth);
            }

            @Override
            public void accumulate(T node, int depth) {
                if (depth > branchDepth) {
                    final String nodeBranch = branchOf(node);
                    if (nodeBranch.equals(branch)) {
                        count++;
                    }
                    else {
                        branch = nodeBranch;
                        count = 1;
                    }
                }
            }

            @Override
            public void reset() {
                branch = null;
                count = 0;
            }
        };
    }
}
