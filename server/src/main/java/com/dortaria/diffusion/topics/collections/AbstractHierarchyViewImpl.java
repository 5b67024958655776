/*
 * Implements a read view over a tree of path-keyed nodes, where each node stores its full
 * slash-separated path and keeps its children in an array sorted by path, with any null padding at
 * the end. Lookups ignore one leading and one trailing slash, then binary-search each level,
 * comparing only the characters after the parent's path, so a child may sit several segments below
 * its parent. The public methods combine these walks with the optional default value, which acts
 * as the entry for the empty path: forward walks put it first, and reverse walks over
 * nearest-parent links put it last. Subclasses supply the root and the transformations object, and
 * every call starts again from root().
 */
package com.dortaria.diffusion.topics.collections;

import com.carrotsearch.hppc.IntStack;
import com.carrotsearch.hppc.ObjectContainer;
import com.carrotsearch.hppc.ObjectSet;
import com.dortaria.diffusion.collections.HPPCFactory;
import com.dortaria.diffusion.collections.ImmutableSet;
import com.dortaria.diffusion.topics.tree.TopicPathUtilities;
import com.dortaria.diffusion.utils.tuple.Pair;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.List;
import java.util.Set;
import java.util.Spliterator;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import net.jcip.annotations.NotThreadSafe;

abstract class AbstractHierarchyViewImpl<T> implements HierarchyIndexView<T> {

    /**
     * Get the transformations object.
     *
     * @return non-null.
     */
    protected abstract Transformations<T> transformations();

    /**
     * Get the root node.
     *
     * @return non-null.
     */
    protected abstract Root root();

    /**
     * Returns the value of the deepest value node at or above the path, because find keeps the
     * last ValueNode met on the way down; with none on the path the default value, possibly null,
     * is returned. Example: with entries at a and a/b/c, find("a/b") gives a's value, since a/b/c
     * is longer than the query and does not match.
     */
    @Override
    public final T find(String path) {
        ValueNode n = root().find(path);
        if (n != null) {
            return value(n);
        }
        return getDefaultValue();
    }

    /**
     * The path half tells an exact hit from an inherited one; when only the default applies, it is
     * the canonical form of the query.
     */
    @Override
    public final Pair<T,String> findWithPath(String path) {
        ValueNode n = root().find(path);
        if (n != null) {
            return Pair.of(value(n), n.path());
        }
        return Pair.of(getDefaultValue(),
                TopicPathUtilities.canonicalisePath(path));
    }

    @Override
    public final Pair<T,Set<String>> findWithDescendantPaths(String path) {
        final String canonicalPath = TopicPathUtilities.canonicalisePath(path);
        final Root root = root();

        // An empty canonical path means the root itself, which holds no value, so the default is
        // paired with the paths of every nearest value node below the root.
        if(canonicalPath.isEmpty()) {
            return Pair.of(
                getDefaultValue(),
                nearestDescendants(root.children())
                    .map(Node::path)
                    .collect(Collectors.toSet())
                );
        }

        // valueNode is the deepest value node at or above the path; when there is none, the result
        // is the default with an empty set.
        final ValueNode valueNode = root.find(canonicalPath);
        if(valueNode == null) {
            return Pair.of(getDefaultValue(), Collections.emptySet());
        }
        final int vpl = valueNode.path().length();
        final int cpl = canonicalPath.length();

        final Node node;
        // valueNode lies on the query's path, so equal lengths mean it sits exactly at the path.
        if(vpl == cpl) {
            node = valueNode;
        }
        else {
            // Otherwise search below the value node for a valueless node at exactly the path;
            // offset vpl is the separator after the value node's path, equal in both strings, and
            // the combine keeps the deepest node reached.
            node = valueNode.reduceNodes(canonicalPath, 0, cpl, vpl, null,
                (n,last)->n);
            // No node sits exactly at the path, so the inherited value comes back with no
            // descendants.
            if(node == null || node.path().length() != cpl) {
                return Pair.of(value(valueNode), Collections.emptySet());
            }
        }
        // Only the nearest value nodes under the exact node are listed; value nodes below them are
        // not.
        return Pair.of(value(valueNode),
            nearestDescendants(node.children())
                .map(Node::path)
                .collect(Collectors.toSet()));
    }
    /**
     * Exact lookup: find may return an ancestor, so the value counts only when the node's path
     * equals the canonical query; otherwise null, without consulting the default.
     */
    @Override
    public final T get(String path) {
        ValueNode n = root().find(path);
        if (n != null && TopicPathUtilities.canonicalisePath(path).equals(n.path())) {
            return value(n);
        }
        return null;
    }

    @Override
    public HasEntry hasEntry(String path) {
        final String canonicalPath = TopicPathUtilities.canonicalisePath(path);

        // Starts from an entry when a default exists, then folds over the nodes along the path, so
        // any value node on the path, inherited or exact, sets the entry half.
        return root()
            .reduceNodes(canonicalPath,
                getDefaultValue() != null
                    ? HasEntry.HAS_ENTRY_NO_DESCENDANTS
                    : HasEntry.NO_ENTRY_NO_DESCENDANTS,
                (node, lastResult) -> {
                    // True only for the node at exactly the path with a non-empty child array;
                    // that node ends the walk in reduceNodes, so neither HAS_DESCENDANTS result is
                    // ever fed back in as lastResult.
                    final boolean hasDescendants =
                        node.children().length > 0
                            && node.path().equals(canonicalPath);

                    if(lastResult == HasEntry.HAS_ENTRY_NO_DESCENDANTS) {
                        if(hasDescendants) {
                            return HasEntry.HAS_ENTRY_HAS_DESCENDANTS;
                        }
                    }
                    else {
                        // Follows from the above: only the two NO_DESCENDANTS results can arrive
                        // here, and the first is handled in the branch above.
                        assert lastResult ==
                            HasEntry.NO_ENTRY_NO_DESCENDANTS : lastResult;
                        final boolean hasValue = node instanceof ValueNode;

                        if(hasDescendants) {
                            return hasValue
                                ? HasEntry.HAS_ENTRY_HAS_DESCENDANTS
                                : HasEntry.NO_ENTRY_HAS_DESCENDANTS;
                        }
                        if(hasValue) {
                            return HasEntry.HAS_ENTRY_NO_DESCENDANTS;
                        }
                    }
                    return lastResult;
                });
    }

    @Override
    public final <A> A forwardReduce(String path,
                            A initial,
                            Reducer<A,? super T> accumulator) {
        // Root-first fold: the default goes first under the empty path, then each value node from
        // the shallowest to the deepest on the path; accumulateNode skips nodes without values.
        T defaultValue = getDefaultValue();
        A accumulatedDefault;
        if (defaultValue != null) {
            accumulatedDefault = accumulator.apply(initial, "", defaultValue);
        }
        else {
            accumulatedDefault = initial;
        }
        return root().forwardReduce(path, accumulatedDefault, accumulator);
    }

    @Override
    public final <A> A reverseReduce(String path,
                            A initial,
                            Reducer<A,? super T> accumulator) {
        // Called before walking nearestParent links, which plain ValueNodeImpl nodes report as
        // null, so without them the walk below stops after its first node.
        transformations().requireParentLinks();
        A accumulated = initial;
        // Deepest-first fold: starts at the value node find returns and climbs nearest-parent
        // links, then applies the default last under the empty path.
        for (ValueNode n = root().find(path); n != null; n = n.nearestParent()) {
            accumulated = accumulator.apply(accumulated, n.path(), value(n));
        }
        T defaultValue = getDefaultValue();
        if (defaultValue != null) {
            return accumulator.apply(accumulated, "", defaultValue);
        }
        return accumulated;
    }

    @Override
    public final Stream<T> forwardValues(String path) {
        // nodesAlongPath yields every matched node on the way down, with or without a value; only
        // value nodes are kept, shallowest first.
        Stream<T> rest = root().nodesAlongPath(path)
            .filter(ValueNode.class::isInstance)
            .map(ValueNode.class::cast)
            .map(AbstractHierarchyViewImpl::value);
        final T defaultValue = getDefaultValue();
        if(defaultValue != null) {
            return Stream.concat(Stream.of(defaultValue), rest);
        }
        else {
            return rest;
        }
    }

    @Override
    public final Stream<T> reverseValues(String path) {
        // Mirror of forwardValues: the nearest-parent chain runs deepest first with the default
        // last; with no value node on the path only the default remains, if there is one.
        transformations().requireParentLinks();
        final T defaultValue = getDefaultValue();
        ValueNode first = root().find(path);
        if (first != null) {
            Stream<T> rest = parentLinks(first)
                .map(AbstractHierarchyViewImpl::value);
            if(defaultValue != null) {
                return Stream.concat(rest, Stream.of(defaultValue));
            }
            return rest;
        }
        else {
            if(defaultValue != null) {
                return Stream.of(defaultValue);
            }
            return Stream.empty();
        }
    }

    @Override
    public final Stream<T> descendants(String path) {
        final String canonicalPath = TopicPathUtilities.canonicalisePath(path);
        final Root root = root();

        // The empty path selects every value node in the tree, at any depth.
        if(canonicalPath.isEmpty()) {
            return descendantValues(root.children());
        }

        // findNode gives the deepest node on the query's path, which may be an ancestor whose
        // subtree is not the query's.
        Node node = root.findNode(canonicalPath);
        if(node == null || !node.path().equals(canonicalPath)) {
            return Stream.empty();
        }

        // Unlike findWithDescendantPaths, value nodes nested below other value nodes are included.
        return descendantValues(node.children());
    }

    private Stream<T> descendantValues(Node[] children) {
        return descendants(children)
            .map(AbstractHierarchyViewImpl::value);
    }

    /**
     * Unchecked cast: each ValueNode in this view's tree must hold a T, or callers fail later with
     * a ClassCastException.
     */
    @SuppressWarnings("unchecked")
    protected static final <T> T value(ValueNode valueNode) {
        return (T) valueNode.value();
    }

    @Override
    public final int size() {
        // Counts by visiting the whole tree, so the cost grows with the node count; the default
        // value is not counted.
        AtomicInteger size = new AtomicInteger();
        forEach((path, v) -> size.incrementAndGet());
        return size.get();
    }

    @Override
    public final boolean isEmpty() {
        // Checks only the length of the root's child array; the default value plays no part.
        return root().children().length == 0;
    }

    @Override
    public final String toString() {
        // Lists value nodes in visit order as path -> value, for example [a -> 1, a/b -> 2].
        StringBuilder sb = new StringBuilder(128);
        sb.append('[');
        visitNodes(n -> {
            if (n instanceof ValueNode) {
                // A length of 1 means only the opening bracket is present, so the first entry gets
                // no separator.
                if (sb.length() > 1) {
                    sb.append(", ");
                }
                sb.append(n.toString());
            }
        });
        sb.append(']');
        return sb.toString();
    }

    /**
     * For each entry <code>E</code> in this collection, performs the given
     * action.
     *
     * @param visitor non-null.
     */
    @Override
    public final void forEach(BiConsumer<String,? super T> visitor) {
        // Pre-order over all nodes, passing value nodes only; the default value is never passed to
        // the visitor.
        visitNodes(node -> {
            if (node instanceof ValueNode) {
                visitor.accept(node.path(), value((ValueNode) node));
            }
        });
    }

    /**
     * Visits every node below the root, each node before its children.
     */
    final void visitNodes(Consumer<Node> visitor) {
        // The root is not visited itself, only the subtrees of its live children.
        forEachNode(root().children(), c -> c.visit(visitor));
    }

    static final void forEachNode(Node[] ns, Consumer<Node> consumer) {
        // Child arrays may be padded with nulls at the end; the first null ends the loop, so any
        // children after it are not visited.
        for (Node n : ns) {
            if (n == null) {
                break;
            }
            consumer.accept(n);
        }
    }

    @Override
    public void forEachWithExcludedPaths(RegionConsumer<? super T> visitor) {
        // Each value node is reported with its nearest value ancestor's path as the excluded
        // parent and a predicate over its nearest value descendants. Children are reported before
        // their parent, and the root region comes last, with path "", the default value (possibly
        // null) and no parent.
        T defaultValue = getDefaultValue();
        RegionConsumerAdapter<T> predicates = new RegionConsumerAdapter<>(visitor);

        Collection<String> rootEnds =
                forEachWithExcludedPaths(
                        root().children(),
                        predicates,
                        defaultValue != null ? "" : null);

        predicates.accept("", defaultValue, null, rootEnds);
    }

    /**
     * @return the paths of the nearest nodes with values at or under the
     *         nodes {@code cs}.
     */
    private Collection<String> forEachWithExcludedPaths(final Node[] cs,
                                                        final RegionConsumerAdapter<T> visitor,
                                                        final String nearestParent) {
        if(cs.length == 0) {
            return Collections.emptySet();
        }
        // One child's collection is passed up as is, so a Set built for a value node reaches
        // toPredicate without a copy.
        if(cs.length == 1) {
            return forEachWithExcludedPaths(cs[0], visitor, nearestParent);
        }

        // Several children need a merged list; a capacity of at least 8 avoids regrowth for small
        // fan-outs.
        List<String> ends = new ArrayList<>(Math.max(8,cs.length));
        forEachNode(cs, c ->
            ends.addAll(forEachWithExcludedPaths(c, visitor, nearestParent)));
        return ends;
    }

    /**
     * @return the paths of the nearest nodes with values at or under
     *         {@code c} (just c itself if it has a value).
     */
    @SuppressWarnings("unchecked")
    private Collection<String> forEachWithExcludedPaths(final Node c,
                                                        final RegionConsumerAdapter<T> visitor,
                                                        final String nearestParent) {
        // Descendants are gathered first, with this node as their nearest parent, so it is
        // reported after its whole subtree.
        if(c instanceof ValueNode) {
            Collection<String> ends =
                forEachWithExcludedPaths(c.children(), visitor, c.path());
            visitor.accept(c.path(), value((ValueNode)c), nearestParent, ends);
            // A value node hides everything below it, so its parent sees just this one path.
            return ImmutableSet.of(c.path());
        }
        else {
            // A node without a value passes its children's results and the inherited nearest
            // parent straight through.
            return forEachWithExcludedPaths(c.children(), visitor,
                    nearestParent);
        }
    }

    /**
     * Helper class that manages the state used when converting a
     * {@link Collection} of child paths to a {@link Predicate} with the
     * minimum number of allocations. This will always allocate a new
     * {@link Predicate} but will reuse collections.
     */
    private static class RegionConsumerAdapter<T> {

        private final RegionConsumer<? super T> delegate;

        /**
         * One HPPC set reused across calls: each non-Set collection clears and refills it, so a
         * predicate handed to the delegate holds only until the next accept.
         */
        private ObjectSet<String> cachedSet;

        RegionConsumerAdapter(RegionConsumer<? super T> visitor) {
            delegate = visitor;
        }

        void accept(String string,
                    T value,
                    String excludedParent,
                    Collection<String> excludedDescendants) {
            delegate.accept(string, value, excludedParent,
                    toPredicate(excludedDescendants));
        }

        private Predicate<String> toPredicate(Collection<String> c) {
            // A Set already answers contains, so it is used directly without copying.
            if(c instanceof Set) {
                return c::contains;
            }

            final ObjectSet<String> existing = cachedSet;
            final ObjectSet<String> result;
            // Created on first use, sized to that first collection; later calls clear and refill
            // it.
            if(existing == null) {
                result = HPPCFactory.createObjectSet(c.size());
                cachedSet = result;
            }
            else {
                result = existing;
                result.clear();
            }
            c.forEach(result::add);
            // The cast makes the method reference bind to the HPPC contains method.
            return ((ObjectContainer<String>) result)::contains;
        }
    }


    /**
     * Child arrays passed in must be sorted by path for the binary searches, with nulls only at
     * the end.
     */
    protected final static BinarySearchNode
        createNodeWithNoValue(final String path, final Node[] sortedChildren) {
        return new BinarySearchNode(path, sortedChildren);
    }

    final static ValueNodeImpl
        createValueNode(final String path,
                        final Node[] children, final Object value) {
        return new ValueNodeImpl(path, children, value);
    }

    /**
     * Only nodes built here answer nearestParent with a link; plain value nodes give null.
     */
    final static ValueNodeImpl
        createValueNodeWithParentLink(final String path,
                                      final ValueNode nearestParent,
                                      final Node[] children,
                                      final Object value) {
        return new
            ValueNodeWithNearestParentLink(
                path, nearestParent, children, value);
    }

    protected final static Root
        createRoot(final Node[] sortedChildren) {
        // The root is an ordinary valueless node with the empty path, so the searches below it
        // compare child paths from offset 0.
        return createNodeWithNoValue("", sortedChildren);
    }

    /**
     * Abstract root node implementation. The organisation of the subtree below
     * the root is left to the subclass.
     */
    @NotThreadSafe
    protected static abstract class AbstractRoot
            implements Root {

        /**
         * Swapped wholesale by setChildren; the array is shared with callers, not copied.
         */
        private Node[] children;

        protected AbstractRoot(Node[] children) {
            this.children = children;
        }

        @SuppressFBWarnings("EI_EXPOSE_REP")
        @Override
        public final Node[] children() {
            return children;
        }

        @SuppressFBWarnings("EI_EXPOSE_REP2")
        @Override
        public final void setChildren(Node[] children) {
            this.children = children;
        }

        @Override
        public final Node findNode(String canonical) {
            // Deepest node of any kind on the path; the query is taken as already canonical, so no
            // slashes are stripped.
            return reduceNodes(
                canonical,
                0,
                canonical.length(),
                0,
                null,
                (n, last) -> n);
        }

        @Override
        public final <T> T reduceNodes(String query,
                                T lastResult,
                                BiFunction<Node,T,T> combine) {
            final int l = query.length();
            // qs skips one leading slash and ql drops one trailing slash: "/a/b/" gives qs 1 and
            // ql 3, the span "a/b".
            final int qs = l > 0 && query.charAt(0) == '/' ? 1 : 0;
            final int ql = l - qs - (l > 1 && query.charAt(l - 1) == '/' ? 1 : 0);
            // An empty query or "/" alone matches no node, so it gives lastResult unchanged.
            if(ql == 0) {
                return lastResult;
            }
            return reduceNodes(query, qs, ql, 0, lastResult, combine);
        }

        /**
         * @param qs    start offset, relative to the start of the query string
         * @param ql    length of the query, relative to the start of the query
         *              string
         * @param start start offset of child matching given query
         */
        public final <T> T reduceNodes(String query,
                                int qs,
                                int ql,
                                int start,
                                T lastResult,
                                BiFunction<Node,T,T> combine) {
            // Each level is a binary search over children sorted by path.
            final Node[] cs = children();
            int low = 0;
            int high = cs.length - 1;

            while (low <= high) {
                final int mid = (low + high) >>> 1;
                final Node c = cs[mid];
                // A null slot belongs to the trailing padding, so any match lies to its left.
                if (c == null) {
                    high = mid - 1;
                    continue;
                }
                final String cp = c.path();
                final int cpl = cp.length();
                // Comparison starts at start because every child shares its parent's path up to
                // there.
                final int cmp = comparePart(cp, start, cpl, query, qs, ql);

                if (cmp < 0) {
                    low = mid + 1;
                    continue;
                }
                else if (cmp > 0) {
                    high = mid - 1;
                    continue;
                }

                // combine sees each matched node from the top down, and its result feeds the next
                // level.
                final T nextResult =
                    combine.apply(c, lastResult);
                // The child covers the whole query, so the walk ends at it.
                if (ql == cpl) {
                    return nextResult;
                }

                // cpl + 1 skips the child's path and the separator after it; the child then
                // searches its own children.
                return c.reduceNodes(query, qs, ql, cpl + 1, nextResult, combine);
            }
            // No child matches at this level, so the result built from the nodes above is final.
            return lastResult;
        }
    }

    /**
     * Abstract implementation that pools several default method
     * implementations.
     */
    @NotThreadSafe
    protected static abstract class AbstractRootAndNode
            extends AbstractRoot
            implements Node {

        private final String path;

        private AbstractRootAndNode(String path, Node[] children) {
            super(children);
            this.path = path;
        }

        @Override
        public final String path() {
            return path;
        }

        @Override
        public final ValueNode find(String query) {
            // Keeps the last ValueNode combined, so valueless nodes never replace an ancestor's
            // value node; null when no value node lies on the path.
            return this.reduceNodes(
                query,
                null,
                AbstractRootAndNode::valueNodeOrDefault);
        }

        private static ValueNode valueNodeOrDefault(Node node,
                                                    ValueNode defaultNode) {
            return node instanceof ValueNode
                ? (ValueNode) node
                : defaultNode;
        }

        @Override
        public final <A, T> A forwardReduce(String query,
                                    A initial,
                                    Reducer<A,T> accumulator) {
            // Same slash handling as reduceNodes, then folds from offset 0.
            final int l = query.length();
            final int qs = l > 0 && query.charAt(0) == '/' ? 1 : 0;
            final int ql = l - qs - (l > 1 && query.charAt(l - 1) == '/' ? 1 : 0);
            return forwardReduce(query, qs, ql, 0, initial, accumulator);
        }

        @Override
        public final void visit(Consumer<Node> v) {
            // Pre-order: this node first, then each live child's subtree.
            v.accept(this);
            forEachNode(children(), c -> c.visit(v));
        }

        @Override
        public String toString() {
            return path;
        }
    }

    @NotThreadSafe
    private static class BinarySearchNode
            extends AbstractRootAndNode {

        BinarySearchNode(String path, Node[] sortedChildren) {
            super(path, sortedChildren);
        }

        @Override
        public <A,T> A forwardReduce(final String query,
                                     final int qs,
                                     final int ql,
                                     final int start,
                                     final A last,
                                     final Reducer<A,T> accumulator) {
            // Same search as reduceNodes, but each matched node goes through accumulateNode, so
            // only value nodes change the result.
            final Node[] cs = children();
            int low = 0;
            int high = cs.length - 1;

            while (low <= high) {
                final int mid = (low + high) >>> 1;
                final Node c = cs[mid];
                if (c == null) {
                    high = mid - 1;
                    continue;
                }

                final String cp = c.path();
                final int cpl = cp.length();

                final int cmp = comparePart(cp, start, cpl, query, qs, ql);

                if (cmp < 0) {
                    low = mid + 1;
                    continue;
                }
                else if (cmp > 0) {
                    high = mid - 1;
                    continue;
                }

                // The node at exactly the path ends the walk.
                if(ql == cpl) {
                    return accumulateNode(c, last, accumulator);
                }

                A accumulated = accumulateNode(c, last, accumulator);
                return c.forwardReduce(query, qs, ql, cpl + 1, accumulated,
                        accumulator);
            }
            return last;
        }

        @Override
        public Stream<Node> nodesAlongPath(String query) {
            final int l = query.length();
            final int qs = l > 0 && query.charAt(0) == '/' ? 1 : 0;
            final int ql = l - qs - (l > 1 && query.charAt(l - 1) == '/' ? 1 : 0);

            // Lazy: each element costs one binary search at the next level.
            return StreamSupport.stream(
                new NodesAlongPathSpliterator(query, qs, ql, children()), false);
        }

        @Override
        public void setNearestParent(ValueNode p) {
            // A valueless node has no link of its own, so it hands p to each child, letting value
            // nodes under it link to p.
            forEachNode(children(), c -> c.setNearestParent(p));
        }
    }

    @NotThreadSafe
    private static class ValueNodeImpl
            extends BinarySearchNode
            implements ValueNode {

        private Object value;

        ValueNodeImpl(String path,
              Node[] sortedChildren,
              Object value) {
            super(path, sortedChildren);
            this.value = value;
        }

        @Override
        public final Object value() {
            return value;
        }

        /**
         * Changes the value in place; the tree's structure is untouched.
         */
        @Override
        public final void changeValue(Object v) {
            value = v;
        }

        @Override
        public ValueNode nearestParent() {
            return null;
        }

        @Override
        public final String toString() {
            return super.toString() + " -> " + value;
        }
    }

    private final static class NodesAlongPathSpliterator
            implements Spliterator<Node> {

        private final String query;
        private final int qs;
        private final int ql;

        /**
         * children and start hold the level to search next; both move down after each matched node
         * shorter than the query.
         */
        private Node[] children;

        private int start = 0;

        private NodesAlongPathSpliterator(String query,
                                          int qs,
                                          int ql,
                                          Node[] rootChildren) {
            this.query = query;
            this.qs = qs;
            this.ql = ql;
            this.children = rootChildren;
        }

        @Override
        public boolean tryAdvance(Consumer<? super Node> action) {
            int low = 0;
            int high = children.length - 1;

            while (low <= high) {
                final int mid = (low + high) >>> 1;
                final Node c = children[mid];
                if (c == null) {
                    high = mid - 1;
                    continue;
                }
                final String cp = c.path();
                final int cpl = cp.length();
                final int cmp = comparePart(cp, start, cpl, query, qs, ql);

                if (cmp < 0) {
                    low = mid + 1;
                    continue;
                }
                else if (cmp > 0) {
                    high = mid - 1;
                    continue;
                }

                // The node at exactly the path is delivered together with a false return, which
                // ends the traversal.
                if(ql == cpl) {
                    action.accept(c);
                    return false;
                }
                else {
                    this.children = c.children();
                    this.start = cpl + 1;
                    action.accept(c);
                    return true;
                }
            }
            return false;
        }

        @Override
        public Spliterator<Node> trySplit() {
            return null;
        }

        @Override
        public long estimateSize() {
            // Size unknown; per Spliterator conventions, Long.MAX_VALUE means it is not computed.
            return Long.MAX_VALUE;
        }

        @Override
        public int characteristics() {
            return Spliterator.ORDERED
                   | Spliterator.NONNULL;
        }
    }

    @NotThreadSafe
    private final static class ValueNodeWithNearestParentLink
            extends ValueNodeImpl {

        private ValueNode nearestParent;

        ValueNodeWithNearestParentLink(String path,
                                       ValueNode nearestParent,
                                       Node[] sortedChildren,
                                       Object value) {
            super(path, sortedChildren, value);
            this.nearestParent = nearestParent;
        }

        @Override
        public ValueNode nearestParent() {
            return nearestParent;
        }

        @Override
        public void setNearestParent(ValueNode p) {
            // Only this node's link changes; its children keep theirs.
            this.nearestParent = p;
        }
    }

    private static Stream<ValueNode> parentLinks(ValueNode first) {
        return StreamSupport.stream(new ParentLinksSpliterator(first), false);
    }

    private final static class ParentLinksSpliterator
            implements Spliterator<ValueNode> {

        private ValueNode next;

        private ParentLinksSpliterator(ValueNode first) {
            this.next = first;
        }

        @Override
        public boolean tryAdvance(Consumer<? super ValueNode> action) {
            // Emits the current node, then moves to its nearest value ancestor; the chain ends at
            // a node whose link is null.
            if(this.next != null) {
                action.accept(this.next);
                this.next = this.next.nearestParent();
                return true;
            }
            return false;
        }

        @Override
        public Spliterator<ValueNode> trySplit() {
            return null;
        }

        @Override
        public long estimateSize() {
            return Long.MAX_VALUE;
        }

        @Override
        public int characteristics() {
            return Spliterator.ORDERED
                   | Spliterator.NONNULL;
        }
    }

    private static Stream<ValueNode>
        nearestDescendants(final Node[] children) {
        return StreamSupport.stream(
            new NearestDescendantsSpliterator(children), false);
    }

    private static class NearestDescendantsSpliterator
            implements Spliterator<ValueNode> {

        private ValueNode nextResult;

        /**
         * Depth-first walk kept in two stacks moving in step: the child arrays being scanned and
         * the next index in each.
         */
        private final IntStack positionStack = new IntStack();

        private final Deque<Node[]> childrenStack = new ArrayDeque<>();

        protected NearestDescendantsSpliterator(Node[] children) {
            pushChildren(children);
            // Looks one result ahead, so tryAdvance knows whether an element remains.
            nextResult = advance();
        }

        @Override
        public boolean tryAdvance(Consumer<? super ValueNode> action) {
            if(nextResult != null) {
                action.accept(nextResult);
                this.nextResult = advance();
                return true;
            }
            return false;
        }

        protected final void pushChildren(final Node[] children) {
            positionStack.push(0);
            childrenStack.push(children);
        }

        private ValueNode advance() {
            do {
                final int p = positionStack.peek();
                final Node[] cs = childrenStack.peek();
                // An index past the end means the level is finished, and both stacks pop.
                if (p < cs.length) {
                    final Node c = cs[p];
                    positionStack.pop();
                    // The position moves on before returning, so the next call resumes with the
                    // sibling.
                    positionStack.push(p + 1);
                    // Value nodes are returned without entering them, so only the nearest values
                    // are found: with a valueless a over values a/b and a/c, plus a value d, the
                    // walk gives a/b, a/c, d.
                    if (c instanceof ValueNode) {
                        return (ValueNode) c;
                    }
                    // Null slots are skipped; a valueless node is entered by pushing its children
                    // at index 0.
                    if (c != null) {
                        positionStack.push(0);
                        childrenStack.push(c.children());
                    }
                }
                else {
                    positionStack.pop();
                    childrenStack.pop();
                }
            }
            while (!positionStack.isEmpty());

            // Both stacks are empty, so the walk is over.
            return null;
        }

        @Override
        public final Spliterator<ValueNode> trySplit() {
            return null;
        }

        @Override
        public final long estimateSize() {
            return Long.MAX_VALUE;
        }

        @Override
        public final int characteristics() {
            return Spliterator.ORDERED
                   | Spliterator.NONNULL;
        }
    }

    private static Stream<ValueNode>
        descendants(final Node[] children) {
        return StreamSupport.stream(
            new DescendantsSpliterator(children), false);
    }

    /**
     * Pushes each emitted value node's children before the look-ahead runs, so the walk then
     * enters that subtree and reaches every value node in pre-order.
     */
    private static final class DescendantsSpliterator
            extends NearestDescendantsSpliterator {
        DescendantsSpliterator(final Node[] children) {
            super(children);
        }
        @Override
        public boolean tryAdvance(Consumer<? super ValueNode> action) {
            return super.tryAdvance(vn -> {
                action.accept(vn);
                pushChildren(vn.children());
            });
        }
    }

    private static int comparePart(String cp,
                                   int start,
                                   int cpl,
                                   String query,
                                   int qs,
                                   int ql) {
        // Negative means cp sorts before the query span, positive after, and 0 a match. Example:
        // cp "a/b" from start 2 against "a/b/c" agrees on 'b', then query[3] is '/', so it returns
        // 0.
        final int lim = Math.min(cpl, ql);
        for (int k = start; k < lim; k++) {
            final char c1 = cp.charAt(k);
            final char c2 = query.charAt(k+qs);
            if (c1 != c2) {
                return c1 - c2;
            }
        }
        // cp ends on a whole segment of a longer query, so it is an ancestor on the path and
        // counts as a match.
        if(ql > cpl && query.charAt(cpl+qs) == '/') {
            return 0;
        }
        // Equal lengths give 0. For cp "a/b" against "a/bc", the result is 3 - 4 = -1, so the
        // search moves right.
        return cpl - ql;
    }

    private static int comparePart(final String cp,
                                   final int start,
                                   final int cpl,
                                   final String query,
                                   final int ql) {
        return comparePart(cp, start, cpl, query, 0, ql);
    }

    /**
     * Binary search for the first null in [lower, upper), valid while non-nulls come before nulls;
     * returns upper when none. Example: [x, y, null, null] over 0..4 gives 2.
     */
    protected static final int firstNull(Node[] cs, int lower, int upper) {
        int low = lower;
        int high = upper - 1;

        while (low <= high) {
            final int mid = (low + high) >>> 1;
            if (cs[mid] == null) {
                high = mid - 1;
            }
            else {
                low = mid + 1;
            }
        }
        return low;
    }

    /**
     * Binary search of a sorted child array for query[0, end), compared from start; returns the
     * index, or -(insertion point + 1) when absent, so -3 if it belongs at index 2.
     */
    protected static final int
        findChild(final Node[] cs, final String query,
                 final int start, final int end) {
        int low = 0;
        int high = cs.length - 1;

        while (low <= high) {
            final int mid = (low + high) >>> 1;
            final Node c = cs[mid];
            if (c == null) {
                high = mid - 1;
                continue;
            }

            final String cp = c.path();
            final int cpl = cp.length();
            final int cmp = comparePart(cp, start, cpl, query, end);

            if (cmp < 0) {
                low = mid + 1;
                continue;
            }
            else if (cmp > 0) {
                high = mid - 1;
                continue;
            }

            // A zero can also come from a child that is a leading segment of the span; the assert
            // states that matches here are expected to have exactly the span's length.
            assert end == cpl : end + "," + cpl;

            return mid;
        }
        return -(low + 1);
    }

    @SuppressWarnings("unchecked")
    private static <T,A> A accumulateNode(Node node,
                                          A last,
                                          Reducer<A,T> accumulator) {
        // Only value nodes feed the accumulator; others leave the result unchanged.
        if (node instanceof ValueNode) {
            ValueNode valueNode = (ValueNode) node;
            return accumulator.apply(
                last,
                node.path(),
                value(valueNode));
        }
        else {
            return last;
        }
    }
}
