package com.lanrarix.spectrum.contextgraph.server.api.graph.dbaccess.read.query.results;

import java.util.Map;

/**
 * One value of a query result, found by a named query step.
 */
public interface GraphDataSourceResultValue {

    /**
     * @return what the value holds
     */
    GraphDataSourceResourceType getResourceType();

    /**
     * @return the vertex or edge type, or null for a custom value
     */
    String getTypeName();

    /**
     * @return the name of the query step that found the value
     */
    String getStepName();

    /**
     * @return the values, keyed by property name or, for a custom value, by step name
     */
    Map<String, Object> getValues();

    /**
     * @return the id that identifies the vertex or edge, or null for a custom value
     */
    String getId();
}
