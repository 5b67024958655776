package com.lanrarix.spectrum.contextgraph.server.api.graph.dbaccess.read;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Names one edge to look up: its type, the vertices it joins and the property values it must have.
 */
public final class GraphDataSourceEdgeQueryConfiguration {

    private final String edgeType;
    private final GraphDataSourceVertexQueryConfiguration fromVertex;
    private final GraphDataSourceVertexQueryConfiguration toVertex;
    private final Map<String, Object> edgeProperties;

    /**
     * Creates an edge query configuration.
     *
     * @param edgeType       the edge type
     * @param fromVertex     the vertex the edge starts at
     * @param toVertex       the vertex the edge ends at
     * @param edgeProperties the property values the edge must have; copied
     */
    public GraphDataSourceEdgeQueryConfiguration(final String edgeType,
                                                 final GraphDataSourceVertexQueryConfiguration fromVertex,
                                                 final GraphDataSourceVertexQueryConfiguration toVertex,
                                                 final Map<String, Object> edgeProperties) {
        this.edgeType = edgeType;
        this.fromVertex = fromVertex;
        this.toVertex = toVertex;
        this.edgeProperties = Collections.unmodifiableMap(new HashMap<>(edgeProperties));
    }

    /**
     * @return the edge type
     */
    public String getEdgeType() {
        return edgeType;
    }

    /**
     * @return the vertex the edge starts at
     */
    public GraphDataSourceVertexQueryConfiguration getFromVertex() {
        return fromVertex;
    }

    /**
     * @return the vertex the edge ends at
     */
    public GraphDataSourceVertexQueryConfiguration getToVertex() {
        return toVertex;
    }

    /**
     * @return the property values the edge must have, unmodifiable
     */
    public Map<String, Object> getEdgeProperties() {
        return edgeProperties;
    }
}
