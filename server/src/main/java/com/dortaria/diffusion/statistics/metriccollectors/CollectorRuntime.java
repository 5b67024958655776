package com.dortaria.diffusion.statistics.metriccollectors;

import com.dortaria.diffusion.topics.selectors.InternalTopicSelector;

/**
 * The running state of a topic metric collector.
 */
public interface CollectorRuntime extends TopicMetricsSource {

    /**
     * @return the selector of the topics the collector gathers
     */
    InternalTopicSelector getSelector();
}
