package com.dortaria.diffusion.topics.tree;

import java.util.function.IntPredicate;

import net.jcip.annotations.Immutable;

/**
 * A range of paths in a tree.
 */
@Immutable
public class TreeRange {

    /**
     * A start limit gives the index of the first child in range and an end limit gives one past
     * the last. An unconstrained range therefore covers children 0 to children.length - 1.
     */
    private static final Limit UNCONSTRAINED_START = new UnconstrainedLimit() {
        @Override
        public int offset(TreeNode<?>[] children) {
            return 0;
        }
    };
    private static final Limit UNCONSTRAINED_END = new UnconstrainedLimit() {
        @Override
        public int offset(TreeNode<?>[] children) {
            return children.length;
        }
    };
    /**
     * Range containing the entire tree.
     */
    public static final TreeRange TREE = new UnconstrainedTreeRange();

    private final Limit start;
    private final Limit end;

    protected TreeRange(Limit start, Limit end) {
        this.start = start;
        this.end = end;
    }

    /**
     * Constructs a copy range that starts from the given limit.
     *
     * @param path the starting point
     * @return a new tree range
     */
    public final TreeRange from(String path) {
        return new TreeRange(new LimitImpl(path, LimitType.FROM), end);
    }

    /**
     * Constructs a copy range that starts after the given limit.
     *
     * @param path path of the last node to have already been visited
     * @return a new tree range, excluding elements preceding {@code path}
     */
    public final TreeRange after(String path) {
        return new TreeRange(new LimitImpl(path, LimitType.AFTER), end);
    }

    /**
     * Constructs a copy range that stops at the given limit.
     *
     * @param path last path to be visited
     * @return a new tree range, excluding elements following {@code path}
     */
    public final TreeRange until(String path) {
        return new TreeRange(start, new LimitImpl(path, LimitType.UNTIL));
    }

    /**
     * Constructs a copy range that stops immediately before the given limit.
     *
     * @param path path of the first node not to be visited
     * @return a new tree range, including elements preceding {@code path}
     */
    public final TreeRange before(String path) {
        return new TreeRange(start, new LimitImpl(path, LimitType.BEFORE));
    }

    /**
     * Visit all descendants of a root node in range.
     *
     * @param <T> node class
     * @param visitor visitor to use
     * @param children sorted array of children
     * @param level level of the parent of the children
     */
    public <T extends TreeNode<T>> void visitRootDescendants(TreeRoot.TreeRangeVisitor<T> visitor, T[] children, int level) {
        visitDescendants(visitor, level, children, start.offset(children), end.offset(children));
    }

    /**
     * Visit all descendants of a root node in range in reverse order.
     *
     * @param <T> node class
     * @param visitor visitor to use
     * @param children sorted array of children
     * @param level level of the parent of the children
     */
    public <T extends TreeNode<T>> void reverseVisitRootDescendants(
        TreeRoot.ReverseTreeRangeVisitor<T> visitor,
        T[] children,
        int level) {

        reverseVisitDescendants(visitor, level, children, start.offset(children), end.offset(children));
    }

    /**
     * Visit all descendants of a node in range within a single tree.
     *
     * @param <T> node class
     * @param visitor visitor to use
     * @param path path of the parent node, which may either be an actual node or a prefix of one
     * @param children sorted array of children
     * @param level level of the parent of the children
     */
    public <T extends TreeNode<T>> void visitNodeDescendants(
        TreeRoot.TreeRangeVisitor<T> visitor,
        String path,
        T[] children,
        int level) {

        visitDescendants(visitor, level, children, start.offset(path, children), end.offset(path, children));
    }

    /**
     * Visit all descendants of a node within a single tree in reverse order.
     *
     * @param <T> node class
     * @param visitor visitor to use
     * @param path path of the parent node, which may either be an actual node or a prefix of one
     * @param children sorted array of children
     * @param level level of the parent of the children
     */
    public <T extends TreeNode<T>> void reverseVisitNodeDescendants(
        TreeRoot.ReverseTreeRangeVisitor<T> visitor,
        String path,
        T[] children,
        int level) {

        reverseVisitDescendants(visitor, level, children, start.offset(path, children), end.offset(path, children));
    }

    /**
     * s and e bound the children this range touches, as a half-open range. If s is not below e, no
     * child is visited.
     */
    private <T extends TreeNode<T>> void visitDescendants(
        TreeRoot.TreeRangeVisitor<T> visitor,
        int level,
        T[] children,
        int s,
        int e) {

        int childLevel = level + 1;
        // A single child may be cut by both limits, so it keeps the full range.
        if (s == e - 1) {
            visitDescendant(children[s], visitor, childLevel, this);
        }
        else if (s < e) {
            // With several children, the start limit can only fall inside the first child and the
            // end limit only inside the last. The children between lie wholly in range and are
            // visited without further range checks.
            visitDescendant(children[s], visitor, childLevel, withUnconstrainedEnd());
            visitDescendantsUnconstrained(children, s + 1, e - 1, visitor, childLevel);
            visitDescendant(children[e - 1], visitor, childLevel, withUnconstrainedStart());
        }
    }

    private static <T extends TreeNode<T>> void visitDescendantsUnconstrained(
        T[] children,
        int s,
        int e,
        TreeRoot.TreeVisitor<T> visitor,
        int childLevel) {

        for (int i = s; i < e; i++) {
            visitDescendantUnconstrained(children[i], visitor, childLevel);
        }
    }

    private static <T extends TreeNode<T>> void visitDescendantUnconstrained(
        T node,
        TreeRoot.TreeVisitor<T> visitor,
        int level) {

        if (visitor.visit(node, level)) {
            node.visitDescendants(visitor, level);
        }
    }

    private static <T extends TreeNode<T>> void visitDescendant(
        T node,
        TreeRoot.TreeRangeVisitor<T> visitor,
        int level,
        TreeRange range) {

        if (visitor.visit(node, level, range)) {
            node.visitDescendants(visitor, level, range);
        }
    }

    private <T extends TreeNode<T>> void reverseVisitDescendants(
        TreeRoot.ReverseTreeRangeVisitor<T> visitor,
        int level,
        T[] children,
        int s,
        int e) {

        int childLevel = level + 1;
        // This mirrors visitDescendants. The last child goes first with only its end limit, then
        // the middle children run backwards, then the first child goes with only its start limit.
        if (s == e - 1) {
            reverseVisitDescendant(children[s], visitor, childLevel, this);
        }
        else if (s < e) {
            reverseVisitDescendant(children[e - 1], visitor, childLevel, withUnconstrainedStart());
            // The arguments are passed end first. The loop covers indexes e - 2 down to s + 1,
            // skipping both endpoints handled around it.
            reverseVisitDescendantsUnconstrained(children, e - 1, s + 1, visitor, childLevel);
            reverseVisitDescendant(children[s], visitor, childLevel, withUnconstrainedEnd());
        }
    }

    private static <T extends TreeNode<T>> void reverseVisitDescendantsUnconstrained(
        T[] children,
        int e,
        int s,
        TreeRoot.ReverseTreeVisitor<T> visitor,
        int childLevel) {

        for (int i = e - 1; i >= s; i--) {
            reverseVisitDescendantUnconstrained(children[i], visitor, childLevel);
        }
    }

    private static <T extends TreeNode<T>> void reverseVisitDescendantUnconstrained(
        T node,
        TreeRoot.ReverseTreeVisitor<T> visitor,
        int level) {

        if (visitor.visit(node, level)) {
            node.reverseVisitDescendants(visitor, level);
        }
        // postOrder runs even when visit declined the children, so every visit has exactly one
        // matching postOrder.
        visitor.postOrder(node, level);
    }

    private static <T extends TreeNode<T>> void reverseVisitDescendant(
        T node,
        TreeRoot.ReverseTreeRangeVisitor<T> visitor,
        int level,
        TreeRange range) {

        if (visitor.visit(node, level, range)) {
            node.reverseVisitDescendants(visitor, level, range);
        }
        visitor.postOrder(node, level, range);
    }

    /**
     * Test whether a node is contained in this range.
     *
     * @param node the node that might be contained in this range.
     * @return whether the node is contained within the range
     */
    public <T extends TreeNode<T>> boolean contains(T node) {

        String path = node.getPath();
        // A node is in range only if both limits include it. Unconstrained limits include every
        // path.
        return start.includes(path) && end.includes(path);
    }

    private TreeRange withUnconstrainedStart() {
        // Comparing by identity against the shared unconstrained limits lets a range with no limit
        // left collapse to TREE. TREE visits children without binary searches.
        return end == UNCONSTRAINED_END ? TREE : new TreeRange(UNCONSTRAINED_START, end);
    }

    private TreeRange withUnconstrainedEnd() {
        return start == UNCONSTRAINED_START ? TREE : new TreeRange(start, UNCONSTRAINED_END);
    }

    @Override
    public final String toString() {
        return start + "," + end;
    }

    /**
     * Special case of the unbounded tree range.
     */
    private static final class UnconstrainedTreeRange extends TreeRange {

        /**
         * Both limits are the shared unconstrained ones, so the identity checks in
         * withUnconstrainedStart and withUnconstrainedEnd return TREE again.
         */
        UnconstrainedTreeRange() {
            super(UNCONSTRAINED_START, UNCONSTRAINED_END);
        }

        @Override
        public <T extends TreeNode<T>> void visitRootDescendants(
            TreeRoot.TreeRangeVisitor<T> visitor,
            T[] children,
            int level) {

            visitDescendants(visitor, children, level);
        }

        @Override
        public <T extends TreeNode<T>> void visitNodeDescendants(
            TreeRoot.TreeRangeVisitor<T> visitor,
            String path,
            T[] children,
            int level) {

            visitDescendants(visitor, children, level);
        }

        private static <T extends TreeNode<T>> void visitDescendants(
            TreeRoot.TreeRangeVisitor<T> visitor,
            T[] children,
            int level) {

            for (T child : children) {
                TreeRange.visitDescendantUnconstrained(child, visitor, level + 1);
            }
        }

        @Override
        public <T extends TreeNode<T>> boolean contains(T node) {
            return true;
        }
    }

    /**
     * A limit of a range.
     */
    private interface Limit {

        /**
         * Find the offset in an array of children at which this limit lies.
         *
         * @param children the node's children
         * @return the offset of this limit with respect to {@code children}
         */
        int offset(TreeNode<?>[] children);

        /**
         * Find the offset in an array of children at which this limit lies.
         *
         * @param path path of the parent from which to find the offset
         * @param children the node's children
         * @return the offset of this limit with respect to {@code children}
         */
        int offset(String path, TreeNode<?>[] children);

        /**
         * Is the limit including of the node identified by the given path?
         *
         * @param path path of the node queried, which must be a prefix of a non-existent node or an actual node.
         * @return whether a node identified by {@code path} is contained in this range
         */
        boolean includes(String path);
    }

    /**
     * A limit in a range that is actually unlimited.
     */
    private abstract static class UnconstrainedLimit implements Limit {

        @Override
        public int offset(String path, TreeNode<?>[] children) {
            return offset(children);
        }

        @Override
        public boolean includes(String path) {
            return true;
        }

        @Override
        public String toString() {
            return "\u221e";
        }
    }

    /**
     * Type of limit.
     */
    private enum LimitType {

        /**
         * Include the limit path and everything after it.
         */
        FROM(0, 0, "[", "", cmp -> cmp <= 0),

        /**
         * Exclude precisely the limit path but include descendants and everything after it.
         */
        AFTER(0, 0, "(", "", cmp -> cmp < 0),

        /**
         * Include the limit path and everything before it, but not its descendants.
         */
        UNTIL(1, 1, "", "]", cmp -> cmp >= 0),

        /**
         * Exclude the limit path, its descendants and everything after it.
         */
        BEFORE(0, 1, "", ")", cmp -> cmp > 0);

        /**
         * The offset from the first child after a binary search of all children that yields a precise match.
         */
        private final int preciseMatchOffset;

        /**
         * The offset from the first child after a binary search of all children that yields a prefix match.
         */
        private final int prefixMatchOffset;

        private final String descriptionPrefix;
        private final String descriptionSuffix;

        /**
         * Compute determination of membership of this limit, given the result of
         * {@code ServerTopicPathUtilities.comparePaths(limitPath, path)}. {@code limitPath} being before {@code path}
         * means that the comparison is negative.
         */
        private final IntPredicate includes;

        /**
         * Worked offsets: a precise match at index i gives i for FROM, AFTER and BEFORE. For UNTIL
         * it gives i + 1, so the end lies past the matched child. A prefix match means child i is
         * an ancestor of the limit and partly in range, so start types keep i and end types use i
         * + 1.
         */
        LimitType(
            int preciseMatchOffset,
            int prefixMatchOffset,
            String descriptionPrefix,
            String descriptionSuffix,
            IntPredicate includes) {
            this.preciseMatchOffset = preciseMatchOffset;
            this.prefixMatchOffset = prefixMatchOffset;
            this.descriptionPrefix = descriptionPrefix;
            this.descriptionSuffix = descriptionSuffix;
            this.includes = includes;
        }

        String describe(String limitPath) {
            return descriptionPrefix + limitPath + descriptionSuffix;
        }
    }

    /**
     * One of the limits of a range.
     */
    private static final class LimitImpl implements Limit {

        private final String limitPath;
        private final LimitType type;

        LimitImpl(String limitPath, LimitType type) {
            this.limitPath = TopicPathUtilities.canonicalisePath(limitPath);
            this.type = type;
        }

        @Override
        public int offset(String path, TreeNode<?>[] children) {
            // The parent path and its separator are skipped, so the search starts at this level's
            // segment of the limit path. For example, limit "a/b/c" under parent "a" searches from
            // index 2, finds the separator at 3, and looks up child "a/b" as a prefix match.
            return offset(children, path.length() + 1);
        }

        @Override
        public int offset(TreeNode<?>[] children) {
            return offset(children, 0);
        }

        @Override
        public boolean includes(String path) {
            // The comparison puts the limit first, so a descendant of the limit compares greater
            // than it. Under UNTIL, cmp >= 0 excludes that descendant, while under FROM, cmp <= 0
            // includes it.
            return type.includes.test(ServerTopicPathUtilities.comparePaths(limitPath, path));
        }

        /**
         * Find the offset of this limit in an array of children, using the segment of the limit path that starts at
         * the given index.
         *
         * @param parentSeparator the index in the limit path from which to search for the next separator
         * @return the offset of this limit with respect to {@code children}
         */
        private int offset(TreeNode<?>[] children, int parentSeparator) {
            // With no further separator, the limit names a node at this level. Otherwise the
            // matching child is an ancestor of the limit.
            int s = limitPath.indexOf('/', parentSeparator);
            if (s == -1) {
                return binarySearch(children, limitPath, type.preciseMatchOffset);
            }
            else {
                return binarySearch(children, limitPath.substring(0, s), type.prefixMatchOffset);
            }
        }

        @Override
        public String toString() {
            return type.describe(limitPath);
        }

        /**
         * Search for a topic path in a sorted array of nodes.
         *
         * @param nodes the array of nodes
         * @param path the path to search for
         * @param matchOffset offset applied when a match is found (in case the match isn't the preceding non-match)
         * @return index applying {@code matchOffset} for the value of {@code path} when in {@code nodes} (or would be
         * if it's missing)
         */
        private static int binarySearch(TreeNode<?>[] nodes, String path, int matchOffset) {
            int low = 0;
            int high = nodes.length - 1;

            while (low <= high) {
                // The unsigned shift keeps the midpoint correct even if low + high overflows int.
                int mid = (low + high) >>> 1;
                // Children must be sorted by String order of their paths. Siblings share the
                // parent path and separator, so this order agrees with comparePaths on their last
                // segments.
                int cmp = nodes[mid].getPath().compareTo(path);
                if (cmp < 0) {
                    low = mid + 1;
                }
                else if (cmp > 0) {
                    high = mid - 1;
                }
                else {
                    return mid + matchOffset;
                }
            }

            // When there is no match, low is the insertion point, the index of the first child
            // after the limit, for every limit type.
            return low;
        }
    }
}
