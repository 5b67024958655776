package com.dortaria.diffusion.statistics;

import com.dortaria.repackaged.picocontainer.Startable;

import java.util.Arrays;
import java.util.List;

import net.jcip.annotations.ThreadSafe;

/**
 * Adds the container's {@link DiffusionMetricRegistry.Listener listeners} to
 * the metric registry while it runs.
 */
@ThreadSafe
public final class MetricRegistryListenerService implements Startable {

    private final DiffusionMetricRegistry registry;
    private final List<DiffusionMetricRegistry.Listener> listeners;

    /**
     * Constructor.
     *
     * @param registry the metric registry
     * @param listeners the listeners
     */
    public MetricRegistryListenerService(
        DiffusionMetricRegistry registry,
        DiffusionMetricRegistry.Listener[] listeners) {
        this.registry = registry;
        this.listeners = Arrays.asList(listeners.clone());
    }

    @Override
    public void start() {
        listeners.forEach(registry::addListener);
    }

    @Override
    public void stop() {
        listeners.forEach(registry::removeListener);
    }
}
