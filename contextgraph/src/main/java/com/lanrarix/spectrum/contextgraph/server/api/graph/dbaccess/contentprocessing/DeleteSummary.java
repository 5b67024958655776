package com.lanrarix.spectrum.contextgraph.server.api.graph.dbaccess.contentprocessing;

/**
 * What a delete removed: deleting a vertex also deletes its edges, and deleting an edge may also
 * delete connected vertices that were marked for delete.
 */
public final class DeleteSummary {

    private final long deletedVertices;
    private final long deletedEdges;

    /**
     * Creates a summary.
     *
     * @param deletedVertices the number of vertices deleted
     * @param deletedEdges    the number of edges deleted
     */
    public DeleteSummary(final long deletedVertices, final long deletedEdges) {
        this.deletedVertices = deletedVertices;
        this.deletedEdges = deletedEdges;
    }

    /**
     * @return the number of vertices deleted
     */
    public long getDeletedVertices() {
        return deletedVertices;
    }

    /**
     * @return the number of edges deleted
     */
    public long getDeletedEdges() {
        return deletedEdges;
    }
}
