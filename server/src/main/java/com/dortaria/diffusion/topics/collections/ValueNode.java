package com.dortaria.diffusion.topics.collections;

/**
 * A node in a HierarchyIndex trie that carries a value.
 */
interface ValueNode extends Node {

    /**
     * @return the value of this node
     */
    Object value();

    /**
     * Replace the value of this node in place.
     *
     * @param value the new value
     */
    void changeValue(Object value);

    /**
     * @return the nearest ancestor that carries a value, or {@code null} if there is none or parent links are not kept
     */
    ValueNode nearestParent();
}
