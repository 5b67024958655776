package com.dortaria.diffusion.statistics.metriccollectors;

import com.dortaria.diffusion.client.features.control.Metrics;
import com.dortaria.diffusion.topics.selectors.InternalTopicSelector;

/**
 * Maintains the topic metric collectors on this server and matches them to
 * topics.
 */
public interface TopicMetricCollectorMatcher
        extends TopicMetricCollectorServices,
        MetricCollectorMatcher<Metrics.TopicMetricCollector, InternalTopicSelector, IllegalArgumentException, Void> {
}
