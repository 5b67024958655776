package com.lanrarix.spectrum.contextgraph.server.api.graph.dbaccess.queryexecutor;

import com.lanrarix.spectrum.contextgraph.server.api.graph.dbaccess.read.GraphDataSourceRow;

import java.util.List;
import java.util.Map;

/**
 * Executes raw queries against the database. Used to import external data into the context graph database.
 * The implementation of this interface must initialize any needed resources and make sure they are
 * accessible to the different method implementations.
 * The implementation should also make sure to close and cleanup all acquired resources when the next method
 * throws an end of data exception.
 */
public interface GraphDataSourceQueryExecutor {


    /**
     * Executes a query and returns a resultset cursor. The resultset must be ordered by the vertex type, vertex key
     * and then by the edge full key. Also, the aggregated function results in case of aggregation queries must come
     * first.
     * Notice that the method may not throw an exception if failed to execute but rather on the next method call.
     *
     * @param query The queryText to execute
     * @param queryLanguage The queryText language in case it is ambiguous to the graph database. In general, should be null
     * @param vertexType The queryText parser may need to know what type the resultset vertex is.
     * @param streaming If true, the connector implementation should process the queryText in a streaming fashion.
     *                  It may need to commit the connection or other resources as needed
     * @param resultSetFieldsAndTypes For each field in the resultSet, must include the field name and the field type
     *                           in order.
     */
    void executeQuery(final String query, final String queryLanguage, final String vertexType, boolean streaming, final Map<String, Class<?>> resultSetFieldsAndTypes);

    /**
     * Returns the next vertex instance from the resultset associated with the queryText. The vertex instance must be fully
     * initialized or null if this was the last vertex instance.
     */
    GraphDataSourceRow next();

    /**
     * Returns a hint whether this source has any more data.
     * Sources that cannot tell may trivially return true.
     * @return true if more data may be available
     */
    boolean hasNext();

    /**
     * Returns the key names of the result records.
     */
    List<String> getResultKeySet();

     /**
     * Return a list of aggregate function names that this query executor
     * supports.
     * @return the supported aggregate function names
     */
    List<String> getSupportedAggregateFunctionNames();
}
