package com.dortaria.diffusion.statistics;

import com.dortaria.diffusion.client.features.control.Metrics;

import java.util.List;

import net.jcip.annotations.Immutable;

/**
 * The metric sample collections of one server.
 */
@Immutable
public final class MetricSampleCollectionList {

    private final List<Metrics.MetricSampleCollection> sampleCollections;

    /**
     * Constructor.
     *
     * @param sampleCollections the sample collections
     */
    public MetricSampleCollectionList(List<Metrics.MetricSampleCollection> sampleCollections) {
        this.sampleCollections = sampleCollections;
    }

    /**
     * @return the sample collections
     */
    public List<Metrics.MetricSampleCollection> getSampleCollections() {
        return sampleCollections;
    }

    @Override
    public String toString() {
        return sampleCollections.toString();
    }
}
