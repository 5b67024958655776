package com.lanrarix.spectrum.contextgraph.server.api.graph;

import com.lanrarix.spectrum.contextgraph.server.api.graph.dbaccess.GraphDataSourceAccessException;
import com.lanrarix.spectrum.contextgraph.server.common.api.ContextGraphFieldsConstants;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * A vertex as the graph data source holds it: its type and its properties. The property
 * {@link ContextGraphFieldsConstants#STP_ID} holds the vertex id.
 */
public class GraphDataSourceVertex implements Serializable {

    private static final long serialVersionUID = -1953047513377208651L;

    private final String vertexType;
    private final HashMap<String, Object> properties;

    /**
     * Creates a vertex from a copy of the given properties.
     *
     * @param vertexType the vertex type
     * @param properties the properties, which must hold a non-null id value
     * @throws GraphDataSourceAccessException if the properties hold no id value
     */
    public GraphDataSourceVertex(final String vertexType, final Map<String, Object> properties)
            throws GraphDataSourceAccessException {
        if (properties == null || properties.get(ContextGraphFieldsConstants.STP_ID) == null) {
            throw new GraphDataSourceAccessException("Vertex of type " + vertexType + " has no "
                    + ContextGraphFieldsConstants.STP_ID + " value");
        }
        this.vertexType = vertexType;
        this.properties = new HashMap<>(properties);
    }

    /**
     * @return the vertex type
     */
    public String getVertexType() {
        return vertexType;
    }

    /**
     * @return the value of the vertex id field, never null
     */
    public Object getVertexIdFieldValue() {
        return properties.get(ContextGraphFieldsConstants.STP_ID);
    }

    /**
     * Returns a copy of the properties, so changes to it leave the vertex as it was.
     *
     * @return the properties, including the id field
     */
    public Map<String, Object> getProperties() {
        return new HashMap<>(properties);
    }
}
