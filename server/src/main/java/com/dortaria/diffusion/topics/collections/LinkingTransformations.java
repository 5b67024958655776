package com.dortaria.diffusion.topics.collections;

/**
 * {@link Transformations} that can keep a link from each value node to its nearest ancestor value node.
 *
 * @param <T> the value type
 */
abstract class LinkingTransformations<T> extends Transformations<T> {

    private final boolean parentLinks;

    LinkingTransformations(boolean reducedRemovalCompaction, boolean parentLinks) {
        super(reducedRemovalCompaction);
        this.parentLinks = parentLinks;
    }

    @Override
    final void requireParentLinks() {
        if (!parentLinks) {
            super.requireParentLinks();
        }
    }

    /**
     * With parent links, the new node links to its nearest parent and becomes the nearest parent of the value nodes
     * below it.
     */
    @Override
    protected final ValueNode createNode(
        Index index,
        String path,
        ValueNode nearestParent,
        Node[] children,
        Object value) {
        if (!parentLinks) {
            return super.createNode(index, path, nearestParent, children, value);
        }
        final ValueNode result =
            AbstractHierarchyViewImpl.createValueNodeWithParentLink(path, nearestParent, children, value);
        index.put(result);
        AbstractHierarchyViewImpl.forEachNode(children, c -> c.setNearestParent(result));
        return result;
    }

    /**
     * With parent links, the value nodes below a removed node link to the removed node's nearest parent.
     */
    @Override
    protected final Node[] removeNode(Index index, ValueNode node, Node[] newChildren) {
        final Node[] result = super.removeNode(index, node, newChildren);
        if (parentLinks) {
            final ValueNode nearestParent = node.nearestParent();
            AbstractHierarchyViewImpl.forEachNode(result, c -> c.setNearestParent(nearestParent));
        }
        return result;
    }
}
