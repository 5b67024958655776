package com.dortaria.diffusion.statistics.prometheus;

import io.prometheus.metrics.instrumentation.jvm.JvmMetrics;
import io.prometheus.metrics.model.registry.MultiCollector;
import io.prometheus.metrics.model.registry.PrometheusRegistry;
import io.prometheus.metrics.model.snapshots.MetricSnapshots;

import net.jcip.annotations.ThreadSafe;

/**
 * Exports the metrics of the Java virtual machine: memory, garbage
 * collection, threads, class loading and so on.
 */
@ThreadSafe
public final class JavaMetricExports implements MultiCollector {

    private final PrometheusRegistry jvmRegistry = new PrometheusRegistry();

    /**
     * Constructor.
     */
    public JavaMetricExports() {
        JvmMetrics.builder().register(jvmRegistry);
    }

    @Override
    public MetricSnapshots collect() {
        return jvmRegistry.scrape();
    }
}
