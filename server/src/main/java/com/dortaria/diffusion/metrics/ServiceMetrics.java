package com.dortaria.diffusion.metrics;

/**
 * Metrics of services, by service identifier.
 *
 * @param <S> the session type
 */
public interface ServiceMetrics<S> {

    /**
     * @param sid the service identifier
     * @return the counters of requests received for the service
     */
    ServiceCounters<S> inboundCountersFor(int sid);

    /**
     * @param sid the service identifier
     * @return the counters of requests sent for the service
     */
    ServiceCounters<S> outboundCountersFor(int sid);
}
