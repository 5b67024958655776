package com.lanrarix.spectrum.contextgraph.server.api.graph.dbaccess.contentprocessing;

import com.lanrarix.spectrum.contextgraph.server.api.graph.GraphDataSourceEdge;
import com.lanrarix.spectrum.contextgraph.server.api.graph.GraphDataSourceVertex;
import com.lanrarix.spectrum.contextgraph.server.api.graph.dbaccess.GraphDataSourceAccessException;

import java.util.List;

/**
 * Provides access to the database implementation of the
 * content processor.
 */
public interface GraphDataSourceContentProcessor {

    /**
     * Update the graph data source with the input graph data source vertex.
     * if a view exists for the corresponding vertex type, a view record is added
     * along with (a) merging with an existing vertex or (b) creating the new vertex.
     * 
     * @param graphDatasourceVertex The input graph data source vertex
     */
    void insertVertex(final GraphDataSourceVertex graphDatasourceVertex) throws GraphDataSourceAccessException;

    /**
     * Update the graph data source with the input graph data source edge.
     * if a view exists for the corresponding edge type, a view record is added
     * along with (a) merging with an existing edge or (b) creating the new edge.
     * 
     * @param graphDatasourceEdge The input graph data source edge
     */
    void insertEdge(final GraphDataSourceEdge graphDatasourceEdge) throws GraphDataSourceAccessException;
    
    /**
     * Update the graph data source with the input graph data source vertices.
     * 
     * @param graphDatasourceVertices The input graph data source vertices
     */
    void insertVertices(final GraphDataSourceVertices graphDatasourceVertices) throws GraphDataSourceAccessException;

    /**
     * Deletes the vertex with the supplied vertex type and keys.
     * Also deletes all connected edges.
     * 
     * @param vertexLabel        The vertex type
     * @param pk1Value           The first primary key value (required)
     * @param pk2Value           The second primary key value (can be null)
     * @return                   A summary of the delete operation
     */
    DeleteSummary deleteVertex(final String vertexLabel, final String pk1Value, final String pk2Value)  throws GraphDataSourceAccessException;

    /**
     * Deletes the specified edge. The specified edge must exist (have
     * the from vertex type, from vertex id, edge type, to vertex type,
     * to vertex id in the database) but the optional properties are ignored.
     * 
     * Will attempt to delete additional connected vertices if they are already
     * marked for delete.
     * 
     * @param graphDatasourceEdge        The edge to delete
     * @return                           A summary of the delete operation
     */
    DeleteSummary deleteEdge(final GraphDataSourceEdge graphDatasourceEdge)  throws GraphDataSourceAccessException;

    /**
     * Creates secondary indexes on the specified list of fields on the specified  
     * vertex/edge type. If the field is primary key then it will be ignored.
     * 
     * @param vertexType         The vertex type to create/drop the index on
     * @param fields             The fields to create/drop the index on
     * 
     */
    void createIndexes(final String vertexType, final List<String> fields) throws GraphDataSourceAccessException;

    /**
     * Drops secondary indexes on the specified list of fields on the specified  
     * vertex/edge type. If the field is primary key then it will be ignored.
     * 
     * @param vertexType         The vertex type to create/drop the index on
     * @param fields             The fields to create/drop the index on
     * 
     */
    void dropIndexes(final String vertexType, final List<String> fields) throws GraphDataSourceAccessException;

    /**
     * Given a vertex type, returns a list of indexed fields.
     * 
     * @param vertexType         The vertex type
     * @return                   The indexed fields
     * 
     */
    List<String> getIndexedFields(final String vertexType) throws GraphDataSourceAccessException;

    /**
     * Deletes all the vertexes and edges created by context graph
     */
    void clearModel() throws GraphDataSourceAccessException;

    /**
     * Delete all context graph non-complex object vertexes that are not connected to an edge.
     */
    void deleteOrphanVertices() throws GraphDataSourceAccessException;

    /**
     * This overload adds an age in milliseconds to the orphan delete. The documented no-argument
     * form above takes no such value.
     */
    void deleteOrphanVertices(long ageInMillis) throws GraphDataSourceAccessException;

    /**
     * Takes a list of vertex strings in addition to the age in milliseconds.
     */
    void deleteOrphanVertices(List<String> vertices, long ageInMillis) throws GraphDataSourceAccessException;

    /**
     * Unlike insertVertices(vertices), this overload takes a batch flag. The container groups
     * vertices by vertex type, so each list in its map holds a single type.
     */
    void insertVertices(final GraphDataSourceVertices graphDatasourceVertices, boolean batch) throws GraphDataSourceAccessException;

    /**
     * This is the only bulk edge insert here, and the batch flag is always required.
     * GraphDataSourceEdges groups the edges by edge type.
     */
    void insertEdges(GraphDataSourceEdges graphDatasourceEdges, boolean batch) throws GraphDataSourceAccessException;

    /**
     * Takes the same type-grouped container used by insertVertices.
     */
    void deleteVertices(final GraphDataSourceVertices graphDatasourceVertices) throws GraphDataSourceAccessException;

    /**
     * Identifies the vertex by type and one primary key string. deleteVertex instead takes two key
     * values.
     */
    void removeVertexProperties(String vertexType, String primaryKey, List<String> columnsToDelete) throws GraphDataSourceAccessException;

    /**
     * Identifies the edge by in-vertex type and key, edge type, out-vertex type and key, plus an
     * edge key. The in vertex comes first in the argument order.
     */
    void removeEdgeProperties(String inVertexType, String inPrimaryKey, String edgeType, String outVertexType, String outPrimaryKey, String edgeKey, List<String> columnsToDelete) throws GraphDataSourceAccessException;

    /**
     * Takes only an edge type with no field list, unlike createIndexes, which names the fields.
     */
    void createEdgeIndexes(String edgeType) throws GraphDataSourceAccessException;

    /**
     * Takes only an edge type with no field list, unlike dropIndexes, which names the fields.
     */
    void dropEdgeIndexes(String edgeType) throws GraphDataSourceAccessException;
}
