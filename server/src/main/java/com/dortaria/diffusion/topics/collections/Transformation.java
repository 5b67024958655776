package com.dortaria.diffusion.topics.collections;

/**
 * A transformation of the whole tree of a HierarchyIndex.
 */
@FunctionalInterface
interface Transformation {

    /**
     * Apply the transformation.
     *
     * @param root the current root
     * @param index the index to keep in step with the value nodes created and removed
     * @return the new children of the root
     */
    Node[] apply(Root root, Index index);
}
