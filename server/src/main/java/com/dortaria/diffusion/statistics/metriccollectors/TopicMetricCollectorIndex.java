package com.dortaria.diffusion.statistics.metriccollectors;

/**
 * Indexes the topic metric collectors by selector, to find the metrics of a
 * topic.
 */
public interface TopicMetricCollectorIndex extends TopicMetricsSource {

    /**
     * @param collector the collector to add
     */
    void addToIndex(CollectorRuntime collector);

    /**
     * @param collector the collector to remove
     */
    void removeFromIndex(CollectorRuntime collector);
}
