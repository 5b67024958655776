/*
 * Stops and disposes the container's components in the reverse of the container's ordered
 * component adapters, for example stopping C, then B, then A for adapters A, B, C. Lifecycle-state
 * changes and the snapshot of adapters are taken while holding the container's monitor. The
 * component callbacks themselves run outside that lock. A RuntimeException from one component is
 * logged, and the remaining components are still stopped or disposed. Adding a child container is
 * rejected.
 */
package com.dortaria.diffusion.picocontainer;

import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.repackaged.picocontainer.ComponentFactory;
import com.dortaria.repackaged.picocontainer.ComponentLifecycle;
import com.dortaria.repackaged.picocontainer.ComponentMonitor;
import com.dortaria.repackaged.picocontainer.DefaultPicoContainer;
import com.dortaria.repackaged.picocontainer.LifecycleStrategy;
import com.dortaria.repackaged.picocontainer.MutablePicoContainer;
import com.dortaria.repackaged.picocontainer.PicoContainer;

import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.slf4j.Logger;

/**
 * PicoContainer implementation that logs unexpected shut down exceptions and does
 * not allow addChildContainer.
 */
public final class RefinedPicoContainer extends DefaultPicoContainer {
    private static final Logger LOG = I18nLogger.getLogger(RefinedPicoContainer.class);

    public RefinedPicoContainer(
            ComponentFactory componentFactory,
            LifecycleStrategy lifecycleStrategy,
            PicoContainer parent,
            ComponentMonitor componentMonitor) {
        super(componentFactory, lifecycleStrategy, parent, componentMonitor);
    }

    @Override
    public void stop() {
        // Marks the state as stopping before any component is touched, and marks it stopped only
        // after the whole reverse pass has finished.
        synchronized (this) {
            getLifecycleState().stopping();
        }
        forEachComponentLifecycleInReverseOrder(c -> {
            // Only components that are currently started get a stop call, so components that never
            // started are skipped.
            if (c.isStarted()) {
                c.stop(this);
            }
        });
        synchronized (this) {
            getLifecycleState().stopped();
        }
    }

    @Override
    public void dispose() {
        // Disposing a started container stops it first, so each component receives stop before
        // dispose.
        if (getLifecycleState().isStarted()) {
            stop();
        }
        forEachComponentLifecycleInReverseOrder(c -> c.dispose(this));
        synchronized (this) {
            getLifecycleState().disposed();
        }
    }

    /**
     * Copies the lifecycle-bearing adapters into a list under the lock, then iterates that copy
     * without the lock, so component callbacks never run while the container monitor is held.
     */
    private void forEachComponentLifecycleInReverseOrder(Consumer<ComponentLifecycle<?>> action) {
        final List<ComponentLifecycle> lifeCycleAdapters;
        synchronized (this) {
            lifeCycleAdapters = getOrderedComponentAdapters()
                    .stream()
                    .filter(p -> p instanceof ComponentLifecycle)
                    .map((p) -> (ComponentLifecycle)p)
                    .filter(p -> p.componentHasLifecycle())
                    .collect(Collectors.toList());
        }
        for (int i = lifeCycleAdapters.size() - 1; i >= 0; i--) {
            try {
                // A failing component is logged and skipped rather than aborting the pass. Errors
                // that are not RuntimeExceptions still propagate.
                action.accept(lifeCycleAdapters.get(i));
            } catch (RuntimeException e) {
                // log and continue
                LOG.warn("SERVER_COMPONENT_SHUTDOWN_FAILED",  e);
            }
        }
    }

    @Override
    public MutablePicoContainer addChildContainer(PicoContainer child) {
        // Every call throws, so this container cannot hold child containers.
        throw new UnsupportedOperationException();
    }
}
