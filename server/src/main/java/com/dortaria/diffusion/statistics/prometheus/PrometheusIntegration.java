package com.dortaria.diffusion.statistics.prometheus;

import com.dortaria.repackaged.picocontainer.Startable;

import io.prometheus.metrics.model.registry.MultiCollector;
import io.prometheus.metrics.model.registry.PrometheusRegistry;

import java.util.List;

import net.jcip.annotations.ThreadSafe;

/**
 * Controller to manage the presentation of a collection of
 * Prometheus collectors as a Diffusion server component.
 */
@ThreadSafe
public final class PrometheusIntegration implements Startable {

    private final List<MultiCollector> collectors;
    private final PrometheusRegistry prometheusRegistry;

    /**
     * Volatile so that stop() running on another thread sees the flag written by start().
     */
    private volatile boolean registered;

    /**
     * Created when initialized by Diffusion's dependency injection.
     *
     * @param prometheusRegistry The implementation of the registry to use
     * @param collectors Prometheus collectors to use with the integration
     */
    public PrometheusIntegration(
        PrometheusRegistry prometheusRegistry,
        List<MultiCollector> collectors
    ) {
        this.prometheusRegistry = prometheusRegistry;
        this.collectors = collectors;
    }

    @Override
    public void start() {
        int count = 0;
        try {
            for (final MultiCollector collector : collectors) {
                prometheusRegistry.register(collector);
                count++;
            }
        }
        catch (RuntimeException e) {
            for (final MultiCollector collector : collectors.subList(0, count)) {
                prometheusRegistry.unregister(collector);
            }
            throw e;
        }
        // Set only after every collector has registered. If register throws partway through,
        // those already registered are unregistered here before the exception propagates.
        registered = true;
    }

    @Override
    public void stop() {
        if (registered) {
            for (final MultiCollector collector : collectors) {
                prometheusRegistry.unregister(collector);
            }
        }
    }

}
