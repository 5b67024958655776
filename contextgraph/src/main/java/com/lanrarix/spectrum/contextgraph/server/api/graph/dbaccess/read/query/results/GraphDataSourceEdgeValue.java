package com.lanrarix.spectrum.contextgraph.server.api.graph.dbaccess.read.query.results;

import com.lanrarix.spectrum.contextgraph.server.api.graph.GraphDataSourceEdge;
import com.lanrarix.spectrum.contextgraph.server.api.graph.GraphDataSourceVertex;

import java.util.Map;
import java.util.Objects;

/**
 * Edge result whose identity and ordering both come from the id string built in getId.
 */
public class GraphDataSourceEdgeValue extends GraphDataSourceEdge implements GraphDataSourceResultValue, Comparable<GraphDataSourceEdgeValue> {

    private final String stepName;
    private final GraphDataSourceVertex sourceVertex;
    private final GraphDataSourceVertex targetVertex;

    public GraphDataSourceEdgeValue(String stepName, String label, GraphDataSourceVertex sourceVertex,
                                    GraphDataSourceVertex targetVertex) {
        // Both vertices are dereferenced here, so neither may be null.
        super(label, sourceVertex.getVertexType(), sourceVertex.getVertexIdFieldValue(), targetVertex.getVertexType(),
                targetVertex.getVertexIdFieldValue());
        this.sourceVertex = sourceVertex;
        this.targetVertex = targetVertex;
        this.stepName = stepName;
    }

    public GraphDataSourceVertex getSourceVertex() {
        return sourceVertex;
    }

    public GraphDataSourceVertex getTargetVertex() {
        return targetVertex;
    }

    @Override
    public GraphDataSourceResourceType getResourceType() {
        return GraphDataSourceResourceType.Edge;
    }

    @Override
    public String getTypeName() {
        return super.getEdgeType();
    }

    @Override
    public String getStepName() {
        return stepName;
    }

    @Override
    public Map<String, Object> getValues() {
        return getEdgeProperties();
    }

    /**
     * Example: source Person:1, edge type KNOWS, target Person:2 gives
     * "Person:1->KNOWS->Person:2". With edge id field value 7 it gives
     * "Person:1->KNOWS:7->Person:2", so parallel edges with different ids stay distinct.
     */
    @Override
    public String getId() {
        // Edges have ids that are a compute.
        // An edge is unique if source and target vertexes have unique values and the edge between them has unique values.
        if (! super.containsEdgeIdField()) {
            return sourceVertex.getVertexType() + ":" +
                    sourceVertex.getVertexIdFieldValue() + "->" +
                    super.getEdgeType() + "->" +
                    targetVertex.getVertexType() + ":" +
                    targetVertex.getVertexIdFieldValue();
        }
        // Edges are identifiable and unique if there is an edge id value.
        // The same source and target vertexes can have a different id value.
        return sourceVertex.getVertexType() + ":" +
                sourceVertex.getVertexIdFieldValue() + "->" +
                super.getEdgeType() + ":" +
                super.getEdgeIdFieldValue() + "->" +
                targetVertex.getVertexType() + ":" +
                targetVertex.getVertexIdFieldValue();
    }

    @Override
    public String toString() {
        StringBuilder stringBuilder = new StringBuilder();
        // Printing an edge shows its id, so log output matches the key used by equals and
        // compareTo.
        stringBuilder.append(getId());
        return stringBuilder.toString();
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (! (o instanceof GraphDataSourceEdgeValue)) return false;
        GraphDataSourceEdgeValue other = (GraphDataSourceEdgeValue)o;
        // Compare source and target vertexes
        String this_source_vertex  = this.sourceVertex.getVertexType() + ":" +
                this.sourceVertex.getVertexIdFieldValue();
        String other_source_vertex = other.sourceVertex.getVertexType() + ":" +
                other.sourceVertex.getVertexIdFieldValue();
        String this_target_vertex  = this.targetVertex.getVertexType() + ":" +
                this.targetVertex.getVertexIdFieldValue();
        String other_target_vertex = other.targetVertex.getVertexType() + ":" +
                other.targetVertex.getVertexIdFieldValue();
        // Check if ids and source and target vertexes match
        return (this.getId().equals(other.getId())
                && this_source_vertex.equals(other_source_vertex)
                && this_target_vertex.equals(other_target_vertex));
    }

    @Override
    public int hashCode() {
        // Must agree with equals: every part equals compares is within the id
        return Objects.hash(getId());
    }

    @Override
    public int compareTo(GraphDataSourceEdgeValue o) {
        // The ordering is plain String order on the id, so "Person:10->..." sorts before
        // "Person:2->...".
        return this.getId().compareTo(o.getId());
    }

}
