/*
 * Represents a vertex returned by a named query step, adding the step name and optional degree
 * counts to the vertex type and properties held by GraphDataSourceVertex. Identity is the string
 * type:idValue built in getId, and equals, hashCode, compareTo and toString all use it. So two
 * results for the same vertex are equal and sort together even when they come from different steps
 * or carry different properties. Degree counts appear in getValues only after
 * setGraphDataSourceDegreeValue has been called.
 */
package com.lanrarix.spectrum.contextgraph.server.api.graph.dbaccess.read.query.results;

import com.lanrarix.spectrum.contextgraph.server.api.graph.GraphDataSourceVertex;
import com.lanrarix.spectrum.contextgraph.server.api.graph.dbaccess.GraphDataSourceAccessException;
import com.lanrarix.spectrum.contextgraph.server.common.api.ContextGraphFieldsConstants;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class GraphDataSourceVertexValue extends GraphDataSourceVertex implements GraphDataSourceResultValue, Comparable<GraphDataSourceVertexValue>, Serializable {

    private final String stepName;
    /**
     * Stays null until the setter is called, and getValues then leaves out all three degree keys.
     */
    private GraphDataSourceDegreeValue graphDataSourceDegreeValue;

    public GraphDataSourceVertexValue(final String stepName, String vertexType,
                                      Map<String, Object> properties) throws GraphDataSourceAccessException {
        super(vertexType, properties);
        this.stepName = stepName;
    }

    @Override
    public GraphDataSourceResourceType getResourceType() {
        return GraphDataSourceResourceType.Vertex;
    }

    @Override
    public String getTypeName() {
        return super.getVertexType();
    }

    @Override
    public String getStepName() {
        return stepName;
    }

    public void setGraphDataSourceDegreeValue(GraphDataSourceDegreeValue graphDataSourceDegreeValue) {
        this.graphDataSourceDegreeValue = graphDataSourceDegreeValue;
    }

    @Override
    public Map<String, Object> getValues() {
        // Degree entries are added after the vertex properties are read, so putAll replaces any
        // property that already uses one of the three degree key names.
        Map<String, Object> degreePropertiesMap = new HashMap<>();
        if (graphDataSourceDegreeValue!= null) {
            degreePropertiesMap.put(ContextGraphFieldsConstants.STP_OUTDEGREE, graphDataSourceDegreeValue.getOutDegree());
            degreePropertiesMap.put(ContextGraphFieldsConstants.STP_INDEGREE, graphDataSourceDegreeValue.getInDegree());
            degreePropertiesMap.put(ContextGraphFieldsConstants.STP_DEGREE, graphDataSourceDegreeValue.getDegree());
        }
        Map<String, Object> properties = getProperties();
        properties.putAll(degreePropertiesMap);
        return properties;
    }

    @Override
    public String getId() {
        // For example, type Host with id value 42 gives Host:42, and a null id value gives
        // Host:null.
        return super.getVertexType() + ":" + super.getVertexIdFieldValue();
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof GraphDataSourceVertexValue)) return false;
        GraphDataSourceVertexValue other = (GraphDataSourceVertexValue)o;
        return this.getId().equals(other.getId());
    }

    @Override
    public int hashCode() {
        // Must agree with equals, which compares ids only
        return Objects.hash(getId());
    }

    @Override
    public String toString() {
        return getId();
    }

    @Override
    public int compareTo(GraphDataSourceVertexValue o) {
        // Ordering is plain string order on the id, so Host:10 sorts before Host:9.
        return this.getId().compareTo(o.getId());
    }

}
