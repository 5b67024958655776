package com.dortaria.diffusion.topics.collections;

import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Predicate;

/**
 * A mutable index of values by topic path, in which a path inherits the value of its nearest ancestor that has one,
 * and the default value if none has. The empty path stands for the default value.
 *
 * @param <T> the value type
 */
public interface HierarchyIndex<T> extends HierarchyIndexView<T> {

    /**
     * Compute the value at a path from its current value, which is {@code null} if there is none. A {@code null}
     * result removes the value.
     *
     * @param path the path
     * @param mappingFunction the function
     * @return the new value
     */
    T compute(String path, Function<? super T, ? extends T> mappingFunction);

    /**
     * Set the value at a path if it has none.
     *
     * @param path the path
     * @param value the value
     * @return the existing value, or {@code null} if the value was set
     */
    T putIfAbsent(String path, T value);

    /**
     * Set the value at a path unless the path or one of its ancestors already has a value.
     *
     * @param path the path
     * @param value the value
     * @return the value found on the branch, or {@code null} if the value was set
     */
    T putIfBranchAbsent(String path, T value);

    /**
     * Remove the value at a path if it satisfies a filter.
     *
     * @param path the path
     * @param filter the filter
     * @return the removed value, or {@code null}
     */
    T remove(String path, Predicate<T> filter);

    /**
     * Recompute every value. A {@code null} result removes the value.
     *
     * @param function computes the new value from the old
     */
    void recompute(Function<? super T, ? extends T> function);

    /**
     * Recompute the values of a region: a path and its descendants, less some excluded descendants and theirs.
     *
     * @param path the path at the top of the region
     * @param excludedPaths the excluded descendants
     * @param computeAtPath computes the value at the path from the path and value it inherits or has
     * @param mergeIncluded computes the value of each other path of the region that has a value from the path and value
     * @return the new value at the path
     */
    T recomputeRegion(
        String path,
        Predicate<String> excludedPaths,
        BiFunction<String, ? super T, ? extends T> computeAtPath,
        BiFunction<String, ? super T, ? extends T> mergeIncluded);

    /**
     * Move the content of this index to a new index, mapping each value, and leave this index empty.
     *
     * @param mapper maps the values
     * @param <V> the value type of the new index
     * @return the new index
     */
    <V> HierarchyIndex<V> transformAndClear(Function<T, V> mapper);
}
