package com.lanrarix.spectrum.contextgraph.server.api.graph.dbaccess.read;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One record of a query result: values keyed by result key, in the order of the result keys.
 * A value may be a plain value or a result value of a vertex, an edge or a custom step.
 */
public final class GraphDataSourceRow {

    private final Map<String, Object> values;

    /**
     * Creates a row from a copy of the given values.
     *
     * @param values the values keyed by result key
     */
    public GraphDataSourceRow(final Map<String, Object> values) {
        this.values = Collections.unmodifiableMap(new LinkedHashMap<>(values));
    }

    /**
     * @param key a result key
     * @return the value under the key, or null if there is none
     */
    public Object get(final String key) {
        return values.get(key);
    }

    /**
     * @return the values keyed by result key, unmodifiable
     */
    public Map<String, Object> getValues() {
        return values;
    }
}
