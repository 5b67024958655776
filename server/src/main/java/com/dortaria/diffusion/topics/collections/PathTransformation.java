package com.dortaria.diffusion.topics.collections;

import java.util.function.Consumer;

/**
 * A transformation of a HierarchyIndex at one path.
 *
 * @param <T> the value type
 * @param <R> the type of result reported
 * @param <S> the type of state the transformation is given
 */
@FunctionalInterface
interface PathTransformation<T, R, S> {

    /**
     * Apply the transformation.
     *
     * @param root the current root
     * @param defaultValue the default value of the index
     * @param index the index to keep in step with the value nodes created and removed
     * @param path the path
     * @param result receives the result, if there is one
     * @param state the state
     * @return the new children of the root
     */
    Node[] apply(Root root, T defaultValue, Index index, String path, Consumer<R> result, S state);
}
