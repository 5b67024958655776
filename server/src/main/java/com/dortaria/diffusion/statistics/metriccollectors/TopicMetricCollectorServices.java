package com.dortaria.diffusion.statistics.metriccollectors;

import com.dortaria.diffusion.client.features.control.Metrics;

/**
 * Services that maintain the topic metric collectors.
 */
public interface TopicMetricCollectorServices
        extends MetricCollectorServices<Metrics.TopicMetricCollector, Void> {
}
