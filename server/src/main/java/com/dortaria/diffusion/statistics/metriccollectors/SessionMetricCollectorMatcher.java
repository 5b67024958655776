package com.dortaria.diffusion.statistics.metriccollectors;

import com.dortaria.diffusion.client.features.control.Metrics;
import com.dortaria.diffusion.clients.properties.SessionProperties;
import com.dortaria.diffusion.types.ErrorReportList;
import com.googlecode.cqengine.query.Query;

/**
 * Maintains the session metric collectors on this server and matches them to
 * sessions.
 */
public interface SessionMetricCollectorMatcher
        extends SessionMetricCollectorServices,
        MetricCollectorMatcher<Metrics.SessionMetricCollector, Query<SessionProperties>, ErrorReportList,
            ErrorReportList> {
}
