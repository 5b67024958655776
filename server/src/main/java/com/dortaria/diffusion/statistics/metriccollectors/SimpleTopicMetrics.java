package com.dortaria.diffusion.statistics.metriccollectors;

/**
 * The {@link TopicMetrics} of one collector, or of the server.
 */
public interface SimpleTopicMetrics extends TopicMetrics {

    /**
     * @return the name of the collector, or null for the server's metrics
     */
    String getCollectorName();
}
