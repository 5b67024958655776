package com.dortaria.diffusion.statistics.metriccollectors;

import com.dortaria.diffusion.client.features.control.Metrics;
import com.dortaria.diffusion.replication.ReplicableServices;
import com.dortaria.repackaged.picocontainer.Startable;

/**
 * Maintains the metric collectors of one kind on this server and matches
 * them to the things they gather.
 *
 * @param <T> the type of the collectors
 * @param <V> the type of a parsed selector or filter
 * @param <W> the type of a parse error
 * @param <E> the type of the result of a put
 */
public interface MetricCollectorMatcher<T extends Metrics.MetricCollector, V, W, E>
        extends MetricCollectorServices<T, E>, ReplicableServices, Startable {

    /**
     * Parse the selector or filter of a collector.
     *
     * @param collector the collector
     * @return the result
     */
    ParseResult<V, W> parse(T collector);

    /**
     * Add or replace a collector on this server only.
     *
     * @param collector the collector
     * @param selector its parsed selector or filter
     */
    void putLocal(T collector, V selector);
}
