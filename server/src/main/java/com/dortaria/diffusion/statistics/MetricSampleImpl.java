package com.dortaria.diffusion.statistics;

import com.dortaria.diffusion.client.features.control.Metrics;

import java.util.List;
import java.util.Optional;

import net.jcip.annotations.Immutable;

/**
 * One sample of a Prometheus metric.
 */
@Immutable
public final class MetricSampleImpl implements Metrics.MetricSample {

    private final String name;
    private final List<String> labelNames;
    private final List<String> labelValues;
    private final Long timestamp;
    private final double value;

    /**
     * Constructor.
     *
     * @param name the sample name
     * @param labelNames the label names
     * @param labelValues the label values, one for each name
     * @param timestamp the time of the sample in milliseconds, or null
     * @param value the value
     */
    public MetricSampleImpl(
        String name,
        List<String> labelNames,
        List<String> labelValues,
        Long timestamp,
        double value) {
        this.name = name;
        this.labelNames = labelNames;
        this.labelValues = labelValues;
        this.timestamp = timestamp;
        this.value = value;
    }

    /**
     * @return the sample name
     */
    public String getName() {
        return name;
    }

    /**
     * @return the label names
     */
    public List<String> getLabelNames() {
        return labelNames;
    }

    /**
     * @return the label values, one for each name
     */
    public List<String> getLabelValues() {
        return labelValues;
    }

    /**
     * @return the time of the sample in milliseconds, if known
     */
    public Optional<Long> getTimestamp() {
        return Optional.ofNullable(timestamp);
    }

    /**
     * @return the value
     */
    public double getValue() {
        return value;
    }

    @Override
    public String toString() {
        return name + labelNames + labelValues + "=" + value;
    }
}
