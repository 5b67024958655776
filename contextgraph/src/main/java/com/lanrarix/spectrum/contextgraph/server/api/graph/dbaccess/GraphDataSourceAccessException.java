package com.lanrarix.spectrum.contextgraph.server.api.graph.dbaccess;

/**
 * Signals that the graph data source could not be read or written, or that the data handed to it
 * is not valid.
 */
public class GraphDataSourceAccessException extends Exception {

    private static final long serialVersionUID = 4315512783377716904L;

    /**
     * Creates the exception with a message.
     *
     * @param message what went wrong
     */
    public GraphDataSourceAccessException(final String message) {
        super(message);
    }

    /**
     * Creates the exception with a message and the failure that caused it.
     *
     * @param message what went wrong
     * @param cause   the underlying failure
     */
    public GraphDataSourceAccessException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
