/*
 * Builds vertex and edge result values, groups them by type and label, and checks their ids,
 * equality, degree value and ordering. It also checks that a vertex without an id is refused and
 * that null entries survive in query parameters and edge properties.
 */
package com.lanrarix.spectrum.contextgraph;

import com.lanrarix.spectrum.contextgraph.server.api.graph.dbaccess.GraphDataSourceAccessException;
import com.lanrarix.spectrum.contextgraph.server.api.graph.dbaccess.contentprocessing.GraphDataSourceEdges;
import com.lanrarix.spectrum.contextgraph.server.api.graph.dbaccess.contentprocessing.GraphDataSourceVertices;
import com.lanrarix.spectrum.contextgraph.server.api.graph.dbaccess.read.GraphDataSourceEdgeQueryConfiguration;
import com.lanrarix.spectrum.contextgraph.server.api.graph.dbaccess.read.GraphDataSourceVertexQueryConfiguration;
import com.lanrarix.spectrum.contextgraph.server.api.graph.dbaccess.read.query.QueryInfo;
import com.lanrarix.spectrum.contextgraph.server.api.graph.dbaccess.read.query.results.GraphDataSourceCustomValue;
import com.lanrarix.spectrum.contextgraph.server.api.graph.dbaccess.read.query.results.GraphDataSourceDegreeValue;
import com.lanrarix.spectrum.contextgraph.server.api.graph.dbaccess.read.query.results.GraphDataSourceEdgeValue;
import com.lanrarix.spectrum.contextgraph.server.api.graph.dbaccess.read.query.results.GraphDataSourceVertexValue;
import com.lanrarix.spectrum.contextgraph.server.common.api.ContextGraphFieldsConstants;

import org.junit.jupiter.api.Test;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Vertices and edges grouped by type; result values with ids, degrees, equality and order. */
class GroupingAndResultValuesTest {

    /**
     * Gives each vertex an STP_ID and a name made from it; the id later appears in the vertex id,
     * such as Person:1.
     */
    private static GraphDataSourceVertexValue vertex(final String type, final Object id) throws Exception {
        return new GraphDataSourceVertexValue("s", type, Map.of(ContextGraphFieldsConstants.STP_ID, id, "name", "n" + id));
    }

    @Test
    void groupsAndBuildsResultValues() throws Exception {
        final GraphDataSourceVertexValue ann = vertex("Person", 1);
        final GraphDataSourceVertexValue acme = vertex("Company", 7);
        final GraphDataSourceVertices vertices = new GraphDataSourceVertices();
        vertices.addGraphDatasourceVertex(ann);
        vertices.addGraphDatasourceVertex(acme);
        vertices.addGraphDatasourceVertex(vertex("Person", 2));
        // Vertices are grouped by type, so the two Person vertices share one entry.
        assertEquals(2, vertices.getGraphDatasourceVertices().get("Person").size());

        final GraphDataSourceEdgeValue worksAt = new GraphDataSourceEdgeValue("e", "WORKS_AT", ann, acme);
        // Differs from worksAt only in its first argument, while withId differs only by the STP_ID
        // property added below.
        final GraphDataSourceEdgeValue same = new GraphDataSourceEdgeValue("other", "WORKS_AT", ann, acme);
        final GraphDataSourceEdgeValue withId = new GraphDataSourceEdgeValue("e", "WORKS_AT", ann, acme);
        withId.getEdgeProperties().put(ContextGraphFieldsConstants.STP_ID, 9);
        final GraphDataSourceEdges edges = new GraphDataSourceEdges();
        edges.addGraphDatasourceEdge(worksAt);
        edges.addGraphDatasourceEdge(withId);
        assertEquals(Set.of("WORKS_AT"), edges.getEdges());
        // The edge id joins the source id, the label with the edge id, and the target id:
        // Person:1, WORKS_AT:9, Company:7.
        assertEquals("Person:1->WORKS_AT:9->Company:7", withId.getId());
        // Only two distinct values: worksAt and same count as equal despite their different first
        // argument, while the STP_ID sets withId apart.
        assertEquals(2, new HashSet<>(List.of(worksAt, same, withId)).size());
        assertFalse(worksAt.equals(withId));

        ann.setGraphDataSourceDegreeValue(new GraphDataSourceDegreeValue(2, 3));
        // The two degree counts 2 and 3 sum to 5, stored as a Long among the values but not among
        // the properties.
        assertEquals(5L, ann.getValues().get(ContextGraphFieldsConstants.STP_DEGREE));
        assertFalse(ann.getProperties().containsKey(ContextGraphFieldsConstants.STP_DEGREE));
        // Ordering follows the id text, so Person:10 comes before Person:9 because the character 1
        // sorts before 9.
        assertEquals(List.of("Person:1", "Person:10", "Person:9"),
                new TreeSet<>(List.of(vertex("Person", 9), vertex("Person", 10), ann)).stream().map(v -> v.getId()).toList());
        assertEquals(Map.of("count", 3), new GraphDataSourceCustomValue("count", 3).getValues());
    }

    @Test
    void vertexWithoutIdIsRefused() {
        // Without STP_ID in its properties, the constructor throws instead of building the vertex.
        assertThrows(GraphDataSourceAccessException.class,
                () -> new GraphDataSourceVertexValue("s", "Person", Map.of("name", "Ann")));
    }

    @Test
    void queryParametersAndEdgePropertiesKeepNullValues() {
        // A HashMap is used because Map.of refuses null values; the key with a null value must
        // still be present afterwards.
        final Map<String, Object> values = new HashMap<>();
        values.put("name", null);
        assertTrue(new QueryInfo("MATCH (n) WHERE $name IS NULL OR n.name = $name RETURN n", values)
                .getParams().containsKey("name"));
        final GraphDataSourceVertexQueryConfiguration ann = new GraphDataSourceVertexQueryConfiguration("Person", "1", null);
        assertTrue(new GraphDataSourceEdgeQueryConfiguration("KNOWS", ann, ann, values).getEdgeProperties().containsKey("name"));
    }
}
