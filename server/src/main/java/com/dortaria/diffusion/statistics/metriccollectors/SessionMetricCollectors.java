package com.dortaria.diffusion.statistics.metriccollectors;

import com.dortaria.diffusion.client.features.control.Metrics;
import com.dortaria.diffusion.clients.Client;
import com.dortaria.diffusion.clients.properties.SessionProperties;
import com.googlecode.cqengine.query.Query;

import java.util.List;
import java.util.Set;

/**
 * The session metric collectors and the metrics they gather.
 */
public interface SessionMetricCollectors {

    /**
     * Add or replace a collector.
     *
     * @param collector the collector
     * @param query its parsed session filter
     * @return the sessions whose metrics may have changed
     */
    Set<Client> put(Metrics.SessionMetricCollector collector, Query<SessionProperties> query);

    /**
     * Remove a collector.
     *
     * @param name the name of the collector
     * @return the sessions whose metrics may have changed
     */
    Set<Client> remove(String name);

    /**
     * @return the collectors, in name order
     */
    List<Metrics.SessionMetricCollector> getCollectors();

    /**
     * @param session the properties of a session
     * @return the metrics to which the session contributes
     */
    SessionMetrics metricsFor(SessionProperties session);

    /**
     * @param name the name of a collector
     * @return true if there is a collector of the name
     */
    boolean hasCollector(String name);
}
