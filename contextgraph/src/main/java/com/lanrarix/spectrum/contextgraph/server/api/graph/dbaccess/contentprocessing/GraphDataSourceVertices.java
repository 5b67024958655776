/*
 * Buckets vertices by vertex type into a HashMap of lists, giving the content processor's
 * insertVertices and deleteVertices one batch per type. Vertices keep their add order within each
 * list.
 */
package com.lanrarix.spectrum.contextgraph.server.api.graph.dbaccess.contentprocessing;

import com.lanrarix.spectrum.contextgraph.server.api.graph.GraphDataSourceVertex;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GraphDataSourceVertices {

    private final Map<String, List<GraphDataSourceVertex>> graphDatasourceVertices;

    public GraphDataSourceVertices() {
        this.graphDatasourceVertices = new HashMap<>();
    }

    public Map<String, List<GraphDataSourceVertex>> getGraphDatasourceVertices() {
        // The internal map itself is handed out, so callers can modify or clear the buckets
        // directly.
        return graphDatasourceVertices;
    }

    public void addGraphDatasourceVertex(final GraphDataSourceVertex graphDatasourceVertex) {
        String entityKey = graphDatasourceVertex.getVertexType();
        // Vertices of the same type share one list with no deduplication, so a vertex added twice
        // appears twice.
        if (graphDatasourceVertices.containsKey(entityKey)) {
            List<GraphDataSourceVertex> vertices = graphDatasourceVertices.get(entityKey);
            vertices.add(graphDatasourceVertex);
        } else {
            // Starts at capacity 1; the ArrayList grows automatically as more vertices of this
            // type are added.
            List<GraphDataSourceVertex> vertexes = new ArrayList<>(1);
            vertexes.add(graphDatasourceVertex);
            this.graphDatasourceVertices.put(entityKey, vertexes);
        }
    }

}
