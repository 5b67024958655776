package com.dortaria.diffusion.statistics.metriccollectors;

import com.dortaria.diffusion.client.features.control.Metrics;
import com.dortaria.diffusion.command.commands.routing.SessionDescription;

import java.util.List;
import java.util.concurrent.CompletableFuture;

/**
 * Services that maintain the metric collectors of one kind.
 *
 * @param <T> the type of the collectors
 * @param <E> the type of the result of a put
 */
public interface MetricCollectorServices<T extends Metrics.MetricCollector, E> {

    /**
     * Add or replace a collector.
     *
     * @param session the requesting session, or null for the server
     * @param collector the collector
     * @return the result
     */
    CompletableFuture<E> put(SessionDescription session, T collector);

    /**
     * Remove a collector, if there is one of the name.
     *
     * @param session the requesting session
     * @param collectorName the name of the collector
     * @return completes when the collector has been removed
     */
    CompletableFuture<Void> remove(SessionDescription session, String collectorName);

    /**
     * @return the collectors, in name order
     */
    List<T> getCollectors();
}
