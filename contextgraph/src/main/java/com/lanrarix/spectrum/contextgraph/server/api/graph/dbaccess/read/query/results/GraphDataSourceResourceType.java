package com.lanrarix.spectrum.contextgraph.server.api.graph.dbaccess.read.query.results;

/**
 * What a result value holds.
 */
public enum GraphDataSourceResourceType {
    /** A vertex. */
    Vertex,
    /** An edge. */
    Edge,
    /** One value that is neither a vertex nor an edge. */
    Custom
}
