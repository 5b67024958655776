package com.dortaria.diffusion.statistics.metriccollectors;

import com.dortaria.diffusion.api.internal.topic.TopicInfo;

/**
 * Supplies the metrics to which a topic contributes.
 */
public interface TopicMetricsSource {

    /**
     * @param topic the topic
     * @return the metrics of the topic
     */
    TopicMetrics metricsFor(TopicInfo topic);
}
