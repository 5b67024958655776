/*
 * Wraps one arbitrary value produced by a named query step as a result value of type Custom,
 * storing it in a one-entry map keyed by the step name so callers read it through getValues like
 * vertex and edge results. It has neither a type name nor an id, so both getters return null.
 */
package com.lanrarix.spectrum.contextgraph.server.api.graph.dbaccess.read.query.results;

import com.lanrarix.spectrum.contextgraph.server.api.graph.dbaccess.GraphDataSourceAccessException;

import java.util.HashMap;
import java.util.Map;

public class GraphDataSourceCustomValue implements GraphDataSourceResultValue {

    private final String stepName;
    Map<String, Object> values = new HashMap<>();

    public GraphDataSourceCustomValue(final String stepName, final Object value) throws GraphDataSourceAccessException {
        this.stepName = stepName;
        this.values.put(stepName, value);
    }

    @Override
    public GraphDataSourceResourceType getResourceType() {
        return GraphDataSourceResourceType.Custom;
    }

    @Override
    public String getTypeName() {
        return null;
    }

    @Override
    public String getStepName() {
        return stepName;
    }

    @Override
    public Map<String, Object> getValues() {
        return values;
    }

    @Override
    public String getId() {
        return null;
    }
}
