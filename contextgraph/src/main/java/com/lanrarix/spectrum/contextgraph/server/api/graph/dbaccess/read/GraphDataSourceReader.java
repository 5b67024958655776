package com.lanrarix.spectrum.contextgraph.server.api.graph.dbaccess.read;

import com.lanrarix.spectrum.contextgraph.server.api.graph.Direction;
import com.lanrarix.spectrum.contextgraph.server.api.graph.GraphDataSourceEdge;
import com.lanrarix.spectrum.contextgraph.server.api.graph.GraphDataSourceVertex;
import com.lanrarix.spectrum.contextgraph.server.api.graph.dbaccess.GraphDataSourceAccessException;
import com.lanrarix.spectrum.contextgraph.server.api.graph.dbaccess.read.query.QueryInfo;
import com.lanrarix.spectrum.contextgraph.server.api.graph.dbaccess.read.query.results.GraphDataSourceEdgeValue;
import com.lanrarix.spectrum.contextgraph.server.api.graph.dbaccess.read.query.results.GraphDataSourceVertexValue;
import com.lanrarix.spectrum.contextgraph.server.common.query.model.QueryModel;

import io.reactivex.Flowable;

import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Provides access to the database implementation of the reader
 * including queries and query subscription management. It can
 * be used to (1) produce a set of unique vertices for
 * a given vertex type or vertices or (2) given a vertex type
 * produce a set of instances of that vertex type.
 */
public interface GraphDataSourceReader {


    /**
     * Given a query model produces a query information
     * used to issue queries against the backing graph database.
     * 
     * @param queryModel            The query model
     * @return                      The query information
     * 
     * @throws GraphDataSourceAccessException
     */ 
    QueryInfo getQuery(final QueryModel queryModel) throws GraphDataSourceAccessException;

    /**
     * Execute a context graph query, returns the matched data asynchronously.
     *
     * @param query The query statement.
     * @param params Query parameters.
     *
     * @return The stream
     */
    Flowable<GraphDataSourceRow> query(String query, Map<String, Object> params)  throws RuntimeException;

    /**
     * Queries the context graph with the given query model.
     * @param queryModel the query model
     * @return the row stream
     */
    Flowable<GraphDataSourceRow> query(final QueryModel queryModel) throws RuntimeException;

    /**
     * Queries the context graph, and returns the matched data as a stream.
     *
     * @param queryModel The query model containing query conditions
     * @param params Query parameters
     *
     * @return The flowable response stream.
     * @throws RuntimeException If the query failed
     */
    Flowable<GraphDataSourceRow> query(
        final QueryModel queryModel,
        final Map<String, Object> params
    ) throws RuntimeException;

    /**
     * @param keepOpen If true result set should be kept open and cursor. May be slower
     * @return cursor-based result set sync interface
     */
    GraphDataSourceRowSync querySynchronous(final QueryModel queryModel, Map<String, Object> params, boolean keepOpen) throws GraphDataSourceAccessException;
    /**
     * @param keepOpen If true result set should be kept open and cursor. May be slower
     * @return cursor-based result set sync interface
     */
    GraphDataSourceRowSync querySynchronous(final QueryModel queryModel, boolean keepOpen) throws GraphDataSourceAccessException;


    /**
     * Synchronous variant taking a QueryInfo instead of a QueryModel. A query produced once by
     * getQuery can be run again with different params without translating the model again.
     * keepOpen works as in the other querySynchronous overloads: the result set stays open as a
     * cursor, which the docs above say may be slower. Unlike the Flowable query methods, which
     * declare RuntimeException, failures here are reported as the checked
     * GraphDataSourceAccessException.
     */
    GraphDataSourceRowSync querySynchronous(final QueryInfo queryInfo, Map<String, Object> params, boolean keepOpen) throws GraphDataSourceAccessException;

    /**
     * Queries a vertex and returns the found vertex instance along with the vertex label.
     * 
     * @param config     The vertex query configuration
     * @return           The found vertex and its label or empty if not found
     */
    Optional<GraphDataSourceVertex> queryVertex(final GraphDataSourceVertexQueryConfiguration config) throws GraphDataSourceAccessException;

    /**
     * Query an edge given an edge query configuration. The
     * graph database: (1) validates the query model (that all vertex types, edge types,
     * and properties exist); (2) that the property values are of the
     * same type as the declared property type; (3) that edge compatibility
     * is verified (from/to vertex types, from/to vertex key field values); (4)
     * performs the edge query and returns the result.
     * 
     * @param graphDatasourceEdgeQueryConfiguration                  The edge query configuration
     * @return                                                       The found edge or empty if not found
     */
    Optional<GraphDataSourceEdge> queryEdge(final GraphDataSourceEdgeQueryConfiguration graphDatasourceEdgeQueryConfiguration) throws GraphDataSourceAccessException;

    /**
     * Query all edges that match the source id.
     * 
     * @param sourceSchema                          The source schema
     * @param fromVertexType                        The from vertex type
     * @param fromVertexKey1                        The first from key value
     * @param fromVertexKey2                        The second from vertex key value (can be null)
     * @param direction                             LOCAL, IN or OUT
     * @return                                      A list containing all edge matches
     */
    Optional<List<GraphDataSourceRow>> queryAllEdgesBySourceId(final String sourceSchema, final String fromVertexType, final String fromVertexKey1, final String fromVertexKey2, final Direction direction) throws GraphDataSourceAccessException;

    /**
     * Query all edges of all types that match the source id.
     * 
     * @param sourceSchema                          The source schema
     * @param fromVertexType                        The from vertex type
     * @param fromVertexKey1                        The first from key value
     * @param direction                             LOCAL, IN or OUT
     * @return                                      A list containing all edge matches
     */
    Optional<List<GraphDataSourceRow>> queryAllEdgesBySourceId(final String sourceSchema, final String fromVertexType, final String fromVertexKey1, final Direction direction) throws GraphDataSourceAccessException;

    /**
     * Queries a vertex and returns the found vertex instance along with the vertex label and degree information.
     * 
     * @param graphDatasourceVertexQueryConfiguration     The vertex query configuration
     * @return                                            The found vertex and its label or empty if not found
     */
    Optional<GraphDataSourceVertexValue> queryVertexWithDegree(final GraphDataSourceVertexQueryConfiguration graphDatasourceVertexQueryConfiguration) throws GraphDataSourceAccessException;

    /**
     * Performs a subgraph query and returns all vertices that matched.
     * 
     * @param sourceSchema                                The source schema to load the vertex from
     * @param graphDatasourceVertexQueryConfigurations    The vertex query configurations
     * @return                                            All matched vertices
     */
    Optional<List<GraphDataSourceVertexValue>> getSubGraphVertices(final String sourceSchema, final List<GraphDataSourceVertexQueryConfiguration> graphDatasourceVertexQueryConfigurations) throws GraphDataSourceAccessException;

    /**
     * Performs a subgraph query and returns all edges that matched.
     * 
     * @param sourceSchema                                The source schema to load the vertex from
     * @param graphDatasourceEdgeQueryConfigurations      The edge query configurations
     * @return                                            All matched edges
     */
    Optional<List<GraphDataSourceEdgeValue>> getSubGraphEdges(final String sourceSchema, final List<GraphDataSourceEdgeQueryConfiguration> graphDatasourceEdgeQueryConfigurations) throws GraphDataSourceAccessException;

}
