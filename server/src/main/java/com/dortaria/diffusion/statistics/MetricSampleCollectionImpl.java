package com.dortaria.diffusion.statistics;

import com.dortaria.diffusion.client.features.control.Metrics;

import java.util.List;

import net.jcip.annotations.Immutable;

/**
 * The samples of one Prometheus metric.
 */
@Immutable
public final class MetricSampleCollectionImpl implements Metrics.MetricSampleCollection {

    private final String name;
    private final String unit;
    private final Metrics.MetricType type;
    private final List<Metrics.MetricSample> samples;

    /**
     * Constructor.
     *
     * @param name the metric name
     * @param unit the unit, empty if none
     * @param type the metric type
     * @param samples the samples
     */
    public MetricSampleCollectionImpl(
        String name,
        String unit,
        Metrics.MetricType type,
        List<Metrics.MetricSample> samples) {
        this.name = name;
        this.unit = unit;
        this.type = type;
        this.samples = samples;
    }

    /**
     * @return the metric name
     */
    public String getName() {
        return name;
    }

    /**
     * @return the unit, empty if none
     */
    public String getUnit() {
        return unit;
    }

    /**
     * @return the metric type
     */
    public Metrics.MetricType getType() {
        return type;
    }

    /**
     * @return the samples
     */
    public List<Metrics.MetricSample> getSamples() {
        return samples;
    }

    @Override
    public String toString() {
        return name + "(" + type + ", " + unit + ")" + samples;
    }
}
