package com.dortaria.diffusion.topics.collections;

import net.jcip.annotations.NotThreadSafe;

/**
 * Transformations for a HierarchyIndex used by one thread at a time. Child arrays and values are changed in place.
 *
 * @param <T> the value type
 */
@NotThreadSafe
final class NonThreadSafeTransformations<T> extends LinkingTransformations<T> {

    NonThreadSafeTransformations(boolean reducedRemovalCompaction, boolean parentLinks) {
        super(reducedRemovalCompaction, parentLinks);
    }

    @Override
    protected Node[] arrayCloneIfNecessary(Node[] a) {
        return a;
    }

    @Override
    protected Node[] arrayReplaceValueNode(
        Index index,
        T value,
        Node[] cs,
        int i,
        ValueNode nearestParent,
        ValueNode oldNode) {
        oldNode.changeValue(value);
        return cs;
    }
}
