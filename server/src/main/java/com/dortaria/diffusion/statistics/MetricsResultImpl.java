package com.dortaria.diffusion.statistics;

import java.util.Map;
import java.util.Set;

import net.jcip.annotations.Immutable;

/**
 * The Prometheus metrics of one or more servers, by server name.
 */
@Immutable
public final class MetricsResultImpl {

    private final Map<String, MetricSampleCollectionList> samplesByServer;

    /**
     * Constructor.
     *
     * @param samplesByServer the sample collections, by server name
     */
    public MetricsResultImpl(Map<String, MetricSampleCollectionList> samplesByServer) {
        this.samplesByServer = samplesByServer;
    }

    /**
     * @return the sample collections, by server name
     */
    public Map<String, MetricSampleCollectionList> samplesByServer() {
        return samplesByServer;
    }

    /**
     * @return the names of the servers
     */
    public Set<String> getServerNames() {
        return samplesByServer.keySet();
    }

    @Override
    public String toString() {
        return "MetricsResult" + samplesByServer;
    }
}
