package com.dortaria.diffusion.topics.collections;

import net.jcip.annotations.NotThreadSafe;

/**
 * A {@link HashIndex} for a thread-safe HierarchyIndex. Each change is made to a new copy, so the index that belongs to
 * a published root is never modified and can be read without locking.
 */
@NotThreadSafe
final class CopyOnWriteHashIndex extends HashIndex {

    /**
     * Constructor for an empty index.
     */
    CopyOnWriteHashIndex() {
    }

    /**
     * Constructor for a copy of an index, to which changes are then made.
     *
     * @param other the index to copy
     */
    CopyOnWriteHashIndex(CopyOnWriteHashIndex other) {
        super(other);
    }
}
