/*
 * Groups edges by edge type in a HashMap of lists, giving the content processor's insertEdges one
 * list per type. Edges stay in add order within a type, but the order of the types is unspecified.
 */
package com.lanrarix.spectrum.contextgraph.server.api.graph.dbaccess.contentprocessing;

import com.lanrarix.spectrum.contextgraph.server.api.graph.GraphDataSourceEdge;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class GraphDataSourceEdges {

    private final Map<String, List<GraphDataSourceEdge>> graphDatasourceEdgesMap;

    public GraphDataSourceEdges() {
        this.graphDatasourceEdgesMap = new HashMap<>();
    }

    public Set<String> getEdges() {
        // Returns the map's live key view, so removing a type through this set also drops that
        // type's edge list.
        return graphDatasourceEdgesMap.keySet();
    }

    public void addGraphDatasourceEdge(final GraphDataSourceEdge graphDatasourceEdge) {
        // No deduplication happens, so adding the same edge twice puts it in the list twice; a
        // null edge fails here with NullPointerException.
        if (graphDatasourceEdgesMap.containsKey(graphDatasourceEdge.getEdgeType())) {
            List<GraphDataSourceEdge> list = graphDatasourceEdgesMap.get(graphDatasourceEdge.getEdgeType());
            list.add(graphDatasourceEdge);
        } else {
            List<GraphDataSourceEdge> graphDataSourceEdges = new ArrayList<>();
            graphDataSourceEdges.add(graphDatasourceEdge);
            this.graphDatasourceEdgesMap.put(graphDatasourceEdge.getEdgeType(), graphDataSourceEdges);
        }
    }

    public Map<String, List<GraphDataSourceEdge>> getGraphDatasourceEdgesMap() {
        // The internal map is returned without copying, so changes made by callers alter this
        // object's contents.
        return graphDatasourceEdgesMap;
    }

}
