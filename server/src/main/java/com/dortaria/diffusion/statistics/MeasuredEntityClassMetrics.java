package com.dortaria.diffusion.statistics;

import java.util.List;
import java.util.Map;

import net.jcip.annotations.Immutable;

/**
 * The metrics of every entity of a measured entity class: the metric names
 * of the class, and for each list of dimension labels, the metric values by
 * list of dimension values. The values are in the order of the names.
 */
@Immutable
public final class MeasuredEntityClassMetrics {

    private final List<String> metricNames;
    private final Map<List<String>, LongValuesMap<List<String>>> metrics;

    /**
     * Constructor.
     *
     * @param metricNames the metric names
     * @param metrics the values, by dimension labels then dimension values
     */
    public MeasuredEntityClassMetrics(
        List<String> metricNames,
        Map<List<String>, LongValuesMap<List<String>>> metrics) {
        this.metricNames = metricNames;
        this.metrics = metrics;
    }

    /**
     * @return the metric names
     */
    public List<String> getMetricNames() {
        return metricNames;
    }

    /**
     * @return the values, by dimension labels then dimension values
     */
    public Map<List<String>, LongValuesMap<List<String>>> getMetrics() {
        return metrics;
    }

    @Override
    public String toString() {
        return "MeasuredEntityClassMetrics[" + metricNames + ", " + metrics.keySet() + "]";
    }
}
