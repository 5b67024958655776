package com.dortaria.diffusion.topics.collections;

/**
 * An auxiliary index of the value nodes of a HierarchyIndex by path, giving direct lookup of exact paths.
 */
interface Index {

    /**
     * An index that holds nothing.
     */
    Index NULL_INDEX = new Index() {
        @Override
        public void put(ValueNode node) {
            // Holds nothing.
        }

        @Override
        public void remove(ValueNode node) {
            // Holds nothing.
        }

        @Override
        public ValueNode get(String path) {
            return null;
        }
    };

    /**
     * Index a node by its path, replacing any node indexed at the same path.
     *
     * @param node the node
     */
    void put(ValueNode node);

    /**
     * Remove a node, if it is the node indexed at its path.
     *
     * @param node the node
     */
    void remove(ValueNode node);

    /**
     * @param path the exact path
     * @return the node indexed at the path, or {@code null}
     */
    ValueNode get(String path);
}
