package com.lanrarix.spectrum.contextgraph.server.api.graph.dbaccess.read.query.results;

import java.io.Serializable;

/**
 * The number of edges that end at and start at a vertex.
 */
public final class GraphDataSourceDegreeValue implements Serializable {

    private static final long serialVersionUID = 2781806069203164520L;

    private final long inDegree;
    private final long outDegree;

    /**
     * Creates a degree value.
     *
     * @param inDegree  the number of edges that end at the vertex
     * @param outDegree the number of edges that start at the vertex
     */
    public GraphDataSourceDegreeValue(final long inDegree, final long outDegree) {
        this.inDegree = inDegree;
        this.outDegree = outDegree;
    }

    /**
     * @return the number of edges that end at the vertex
     */
    public long getInDegree() {
        return inDegree;
    }

    /**
     * @return the number of edges that start at the vertex
     */
    public long getOutDegree() {
        return outDegree;
    }

    /**
     * @return the number of edges at the vertex in either direction
     */
    public long getDegree() {
        return inDegree + outDegree;
    }
}
