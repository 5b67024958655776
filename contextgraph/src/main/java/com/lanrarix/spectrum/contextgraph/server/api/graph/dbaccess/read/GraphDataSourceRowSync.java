package com.lanrarix.spectrum.contextgraph.server.api.graph.dbaccess.read;

import com.lanrarix.spectrum.contextgraph.server.api.graph.dbaccess.GraphDataSourceAccessException;

/**
 * Cursor over the rows of a synchronous query. A database back-end implements it; the caller
 * closes it to release a result set kept open.
 */
public interface GraphDataSourceRowSync extends AutoCloseable {

    /**
     * @return true if another row is available
     * @throws GraphDataSourceAccessException if the result set cannot be read
     */
    boolean hasNext() throws GraphDataSourceAccessException;

    /**
     * @return the next row
     * @throws GraphDataSourceAccessException if the result set cannot be read or holds no more rows
     */
    GraphDataSourceRow next() throws GraphDataSourceAccessException;

    /**
     * Releases the result set.
     *
     * @throws GraphDataSourceAccessException if the result set cannot be closed
     */
    @Override
    void close() throws GraphDataSourceAccessException;
}
