package com.dortaria.diffusion.statistics.metriccollectors;

import com.dortaria.diffusion.management.Description;

import java.util.List;

/**
 * Management interface naming the metric collectors.
 */
@Description("The metric collectors of the server")
public interface MetricCollectorsMXBean {

    /**
     * @return the names of the session metric collectors
     */
    @Description("Names of the session metric collectors")
    List<String> getSessionMetricCollectors();

    /**
     * @return the names of the topic metric collectors
     */
    @Description("Names of the topic metric collectors")
    List<String> getTopicMetricCollectors();
}
