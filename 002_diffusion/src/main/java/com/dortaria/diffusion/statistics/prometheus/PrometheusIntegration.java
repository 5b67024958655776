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
        for (final MultiCollector collector : collectors) {
            prometheusRegistry.register(collector);
        }
        // Set only after every collector has registered. If register throws partway through,
        // stop() unregisters none of them.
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
