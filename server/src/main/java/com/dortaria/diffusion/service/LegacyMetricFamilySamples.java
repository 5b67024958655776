package com.dortaria.diffusion.service;

import io.prometheus.client.Collector;

import java.util.List;

/**
 * A metric family renamed for the legacy text format 0.0.4.
 */
public final class LegacyMetricFamilySamples extends Collector.MetricFamilySamples {

    /**
     * Constructor.
     *
     * @param name the legacy family name
     * @param type the family type
     * @param help the help text
     * @param samples the samples, with their legacy names
     */
    public LegacyMetricFamilySamples(
        String name,
        Collector.Type type,
        String help,
        List<Collector.MetricFamilySamples.Sample> samples) {
        super(name, type, help, samples);
    }
}
