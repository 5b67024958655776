package com.dortaria.diffusion.topics.collections;

import net.jcip.annotations.ThreadSafe;

/**
 * Transformations for a HierarchyIndex read without locking. Nodes and child arrays that readers may see are never
 * changed: changed paths are copied up to the root.
 *
 * @param <T> the value type
 */
@ThreadSafe
final class ThreadSafeTransformations<T> extends LinkingTransformations<T> {

    ThreadSafeTransformations(boolean parentLinks) {
        // Removal must always allocate a new array, as readers may hold the old one.
        super(false, parentLinks);
    }

    @Override
    protected Node[] arrayCloneIfNecessary(Node[] a) {
        return a.clone();
    }

    @Override
    protected Node[] arrayReplaceValueNode(
        Index index,
        T value,
        Node[] cs,
        int i,
        ValueNode nearestParent,
        ValueNode oldNode) {
        final Node[] result = cs.clone();
        result[i] = createNode(index, oldNode.path(), nearestParent, oldNode.children(), value);
        return result;
    }
}
