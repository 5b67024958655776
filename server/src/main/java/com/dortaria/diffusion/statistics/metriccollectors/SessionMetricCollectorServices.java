package com.dortaria.diffusion.statistics.metriccollectors;

import com.dortaria.diffusion.client.features.control.Metrics;
import com.dortaria.diffusion.types.ErrorReportList;

/**
 * Services that maintain the session metric collectors.
 */
public interface SessionMetricCollectorServices
        extends MetricCollectorServices<Metrics.SessionMetricCollector, ErrorReportList> {

    /**
     * @param name the name of a collector
     * @return true if there is a collector of the name
     */
    boolean hasCollector(String name);
}
