package com.dortaria.diffusion.topics.collections;

import java.util.HashMap;
import java.util.Map;

import net.jcip.annotations.NotThreadSafe;

/**
 * An {@link Index} held in a hash map.
 */
@NotThreadSafe
class HashIndex implements Index {

    private final Map<String, ValueNode> theNodes;

    /**
     * Constructor for an empty index.
     */
    HashIndex() {
        theNodes = new HashMap<>();
    }

    /**
     * Constructor for a copy of another index.
     *
     * @param other the index to copy
     */
    HashIndex(HashIndex other) {
        theNodes = new HashMap<>(other.theNodes);
    }

    @Override
    public final void put(ValueNode node) {
        theNodes.put(node.path(), node);
    }

    /**
     * Index a node found at a level of the tree. The path alone identifies the node, so the level is not kept.
     *
     * @param node the node
     * @param level the level of the node
     */
    final void put(ValueNode node, @SuppressWarnings("unused") int level) {
        put(node);
    }

    @Override
    public final void remove(ValueNode node) {
        theNodes.remove(node.path(), node);
    }

    @Override
    public final ValueNode get(String path) {
        return theNodes.get(path);
    }
}
