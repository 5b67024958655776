package com.dortaria.diffusion.statistics.metriccollectors;

/**
 * The {@link SessionMetrics} of one collector, or of the server.
 */
public interface SimpleSessionMetrics extends SessionMetrics {

    /**
     * @return the name of the collector, or null for the server's metrics
     */
    String getCollectorName();
}
