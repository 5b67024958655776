package com.lanrarix.spectrum.contextgraph.server.api.graph;

import com.lanrarix.spectrum.contextgraph.server.common.api.ContextGraphFieldsConstants;

import java.util.HashMap;
import java.util.Map;

/**
 * An edge as the graph data source holds it: its type, the type and id of the vertices it joins,
 * and its properties. An edge may carry its own id in the property
 * {@link ContextGraphFieldsConstants#STP_ID}, which tells apart parallel edges.
 */
public class GraphDataSourceEdge {

    private final String edgeType;
    private final String fromVertexType;
    private final Object fromVertexId;
    private final String toVertexType;
    private final Object toVertexId;
    private final Map<String, Object> edgeProperties = new HashMap<>();

    /**
     * Creates an edge without properties.
     *
     * @param edgeType       the edge type
     * @param fromVertexType the type of the vertex the edge starts at
     * @param fromVertexId   the id of the vertex the edge starts at
     * @param toVertexType   the type of the vertex the edge ends at
     * @param toVertexId     the id of the vertex the edge ends at
     */
    public GraphDataSourceEdge(final String edgeType, final String fromVertexType, final Object fromVertexId,
                               final String toVertexType, final Object toVertexId) {
        this.edgeType = edgeType;
        this.fromVertexType = fromVertexType;
        this.fromVertexId = fromVertexId;
        this.toVertexType = toVertexType;
        this.toVertexId = toVertexId;
    }

    /**
     * @return the edge type
     */
    public String getEdgeType() {
        return edgeType;
    }

    /**
     * @return the type of the vertex the edge starts at
     */
    public String getFromVertexType() {
        return fromVertexType;
    }

    /**
     * @return the id of the vertex the edge starts at
     */
    public Object getFromVertexId() {
        return fromVertexId;
    }

    /**
     * @return the type of the vertex the edge ends at
     */
    public String getToVertexType() {
        return toVertexType;
    }

    /**
     * @return the id of the vertex the edge ends at
     */
    public Object getToVertexId() {
        return toVertexId;
    }

    /**
     * Returns the backing map, not a copy: callers add the edge's properties, and its id, through it.
     *
     * @return the edge properties
     */
    public Map<String, Object> getEdgeProperties() {
        return edgeProperties;
    }

    /**
     * @return true if the edge has a non-null id value
     */
    public boolean containsEdgeIdField() {
        return edgeProperties.get(ContextGraphFieldsConstants.STP_ID) != null;
    }

    /**
     * @return the edge id value, or null if the edge has none
     */
    public Object getEdgeIdFieldValue() {
        return edgeProperties.get(ContextGraphFieldsConstants.STP_ID);
    }
}
