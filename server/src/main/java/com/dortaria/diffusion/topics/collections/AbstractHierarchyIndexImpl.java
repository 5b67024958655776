package com.dortaria.diffusion.topics.collections;

import com.dortaria.diffusion.topics.tree.TopicPathUtilities;

import java.util.function.BiFunction;
import java.util.function.BinaryOperator;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.UnaryOperator;
import java.util.stream.Stream;

/**
 * Base implementation of {@link HierarchyIndex}. Subclasses decide how transformations are applied and published.
 *
 * @param <T> the value type
 */
abstract class AbstractHierarchyIndexImpl<T>
    extends AbstractHierarchyViewImpl<T>
    implements HierarchyIndex<T> {

    /**
     * Apply a transformation to the whole tree.
     *
     * @param transformation the transformation
     */
    protected abstract void transform(Transformation transformation);

    /**
     * Apply a transformation at a path.
     *
     * @param path the path
     * @param transformation the transformation
     * @param state the state passed to the transformation
     * @param <R> the result type
     * @param <S> the state type
     * @return the result reported by the transformation, or {@code null}
     */
    protected abstract <R, S> R pathTransform(String path, PathTransformation<T, R, S> transformation, S state);

    /**
     * Update the default value.
     *
     * @param shouldSet whether to set a new value, given the old
     * @param calculateNewValue computes the new value from the old
     * @param notSetResult computes the result from the old value when no value is set
     * @param setResult computes the result from the old and new values when a value is set
     * @return the result
     */
    protected abstract T updateDefault(
        Predicate<T> shouldSet,
        UnaryOperator<T> calculateNewValue,
        UnaryOperator<T> notSetResult,
        BinaryOperator<T> setResult);

    @Override
    protected abstract Transformations<T> transformations();

    @Override
    public final T compute(String path, Function<? super T, ? extends T> mappingFunction) {
        final String canonical = TopicPathUtilities.canonicalisePath(path);
        if (canonical.isEmpty()) {
            return updateDefault(
                old -> true,
                mappingFunction::apply,
                UnaryOperator.identity(),
                (oldValue, newValue) -> newValue);
        }
        return pathTransform(canonical, transformations().compute(), mappingFunction);
    }

    @Override
    public final T putIfAbsent(String path, T value) {
        final String canonical = TopicPathUtilities.canonicalisePath(path);
        if (canonical.isEmpty()) {
            return updateDefault(
                old -> old == null,
                old -> value,
                UnaryOperator.identity(),
                (oldValue, newValue) -> null);
        }
        return pathTransform(canonical, transformations().putIfAbsent(), value);
    }

    @Override
    public final T putIfBranchAbsent(String path, T value) {
        final ValueNode found =
            pathTransform(TopicPathUtilities.canonicalisePath(path), transformations().putIfBranchAbsent(), value);
        return found == null ? null : value(found);
    }

    @Override
    public final T remove(String path, Predicate<T> filter) {
        final String canonical = TopicPathUtilities.canonicalisePath(path);
        if (canonical.isEmpty()) {
            return updateDefault(
                old -> old != null && filter.test(old),
                old -> null,
                old -> null,
                (oldValue, newValue) -> oldValue);
        }
        return pathTransform(canonical, transformations().remove(), filter);
    }

    @Override
    public final void recompute(Function<? super T, ? extends T> function) {
        transform(transformations().recomputeRegionFromRoot(p -> false, (p, v) -> function.apply(v)));
        compute("", old -> old == null ? null : function.apply(old));
    }

    @Override
    public final T recomputeRegion(
        String path,
        Predicate<String> excludedPaths,
        BiFunction<String, ? super T, ? extends T> computeAtPath,
        BiFunction<String, ? super T, ? extends T> mergeIncluded) {
        final String canonical = TopicPathUtilities.canonicalisePath(path);
        if (canonical.isEmpty()) {
            transform(transformations().recomputeRegionFromRoot(excludedPaths, mergeIncluded));
            return compute("", old -> computeAtPath.apply("", old));
        }
        return pathTransform(
            canonical,
            transformations().recomputeRegion(excludedPaths, mergeIncluded),
            computeAtPath);
    }

    /**
     * Create a root that finds exact paths through an index before searching the tree.
     *
     * @param sortedChildren the children of the root
     * @param index the index of the value nodes below the root
     * @return the root
     */
    protected static Root createIndexedRootNode(Node[] sortedChildren, Index index) {
        return new IndexedRoot(createRoot(sortedChildren), index);
    }

    /**
     * A root that answers {@link #find(String)} for exact paths from an index.
     */
    private static final class IndexedRoot implements Root {
        private final Root theRoot;
        private final Index theIndex;

        IndexedRoot(Root root, Index index) {
            theRoot = root;
            theIndex = index;
        }

        @Override
        public Node[] children() {
            return theRoot.children();
        }

        @Override
        public void setChildren(Node[] children) {
            theRoot.setChildren(children);
        }

        @Override
        public ValueNode find(String path) {
            final ValueNode node = theIndex.get(path);
            return node != null ? node : theRoot.find(path);
        }

        @Override
        public Node findNode(String path) {
            return theRoot.findNode(path);
        }

        @Override
        public <R> R reduceNodes(String path, R initial, BiFunction<Node, R, R> reducer) {
            return theRoot.reduceNodes(path, initial, reducer);
        }

        @Override
        public <A, R> A forwardReduce(String path, A initial, HierarchyIndexView.Reducer<A, R> reducer) {
            return theRoot.forwardReduce(path, initial, reducer);
        }

        @Override
        public Stream<Node> nodesAlongPath(String path) {
            return theRoot.nodesAlongPath(path);
        }
    }
}
