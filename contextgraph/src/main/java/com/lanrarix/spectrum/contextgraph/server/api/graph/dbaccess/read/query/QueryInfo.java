package com.lanrarix.spectrum.contextgraph.server.api.graph.dbaccess.read.query;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * A query model translated into the query text of the graph database, with the parameter values
 * the translation produced. It can be run again with other parameter values.
 */
public final class QueryInfo {

    private final String query;
    private final Map<String, Object> params;

    /**
     * Creates the query information.
     *
     * @param query  the query text
     * @param params the parameter values the query text names; copied
     */
    public QueryInfo(final String query, final Map<String, Object> params) {
        this.query = query;
        this.params = Collections.unmodifiableMap(new HashMap<>(params));
    }

    /**
     * @return the query text
     */
    public String getQuery() {
        return query;
    }

    /**
     * @return the parameter values, unmodifiable
     */
    public Map<String, Object> getParams() {
        return params;
    }
}
