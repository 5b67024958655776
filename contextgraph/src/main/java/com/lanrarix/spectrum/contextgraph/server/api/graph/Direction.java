package com.lanrarix.spectrum.contextgraph.server.api.graph;

/**
 * Which edges of a vertex a query follows, seen from that vertex.
 */
public enum Direction {
    /** Edges in either direction. */
    LOCAL,
    /** Edges that end at the vertex. */
    IN,
    /** Edges that start at the vertex. */
    OUT
}
