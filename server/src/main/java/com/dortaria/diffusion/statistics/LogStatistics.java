/*
 * Counts log entries per log code and level as registry metrics and exposes each count over JMX.
 * The constructor hooks a counter factory into I18nLogger, so each code gets a
 * LogCounterImplementation holding five LazyMetric instances, one per level. A metric enters the
 * registry only on its first increment. MetricRegistryListener reacts to each registry addition of
 * a "log" entity by registering an MXBean for it. dispose uses the management service stored by
 * registerMBeans to unregister those MBeans, then removes the hook.
 */
package com.dortaria.diffusion.statistics;

import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.logs.i18n.LogCounter;
import com.dortaria.diffusion.management.ManagementService;
import com.dortaria.diffusion.metrics.LogMetricsMXBean;
import com.dortaria.diffusion.utils.tuple.Pair;
import com.dortaria.repackaged.picocontainer.Disposable;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

/**
 * Statistics for log entries from {@link I18nLogger}. This is a
 * {@link Disposable} because it has to establish a global hook to collect log
 * events.
 */
@ThreadSafe
@SuppressWarnings("synthetic-access")
public final class LogStatistics implements Disposable {

    /**
     * Used both to look up entities in dispose and to filter additions in MetricRegistryListener,
     * so the names unregistered match the names registered.
     */
    private static final String ENTITY_CLASS = "log";

    private static final String JMX_TYPE = "LogMetrics";

    private final DiffusionMetricRegistry registry;

    private volatile ManagementService managementService;

    /**
     * Create an instance and hook in {@link I18nLogger}.
     *
     * @param registry the metric registry in which to store metrics.
     */
    public LogStatistics(DiffusionMetricRegistry registry) {
        this.registry = registry;
        // From here on I18nLogger obtains its counters through newCounter, and dispose removes the
        // hook again.
        I18nLogger.setLogCounterFactory(this::newCounter);
    }

    /**
     * Store the management service.
     *
     * @param management the management service.
     */
    public void registerMBeans(ManagementService management) {
        // If this is never called, dispose skips unregistering and only removes the logger hook.
        managementService = management;
    }

    @Override
    public void dispose() {
        final ManagementService management = managementService;
        if (management != null) {
            // The second element of the returned pair is treated as a set of MeasuredEntityName
            // through a raw Set cast.
            for (final MeasuredEntityName entityName : (Set<MeasuredEntityName>) (Set) registry
                    .getMeasuredEntityNamesByClass(ENTITY_CLASS)
                    .getSecond()) {
                // Builds the same properties the listener used when registering, so each
                // unregistered name matches a registered MBean.
                management.unregister(
                        JMX_TYPE,
                        null,
                        jmxProperties(entityName.getDimensionValues()));
            }
        }

        I18nLogger.removeLogCounterFactory();
    }

    LogCounter newCounter(String code) {
        return new LogCounterImplementation(code);
    }

    /**
     * Counter for a specific log code.
     */
    private final class LogCounterImplementation implements LogCounter {

        /**
         * Creating these allocates no registry entries, so only levels that are actually logged
         * for a code appear as metrics.
         */
        private final LazyMetric trace;
        private final LazyMetric debug;
        private final LazyMetric info;
        private final LazyMetric warn;
        private final LazyMetric error;

        LogCounterImplementation(String code) {
            trace = new LazyMetric(code, "trace");
            debug = new LazyMetric(code, "debug");
            info = new LazyMetric(code, "info");
            warn = new LazyMetric(code, "warn");
            error = new LazyMetric(code, "error");
        }

        @Override
        public void incrementTrace() {
            trace.get().increment();
        }

        @Override
        public void incrementDebug() {
            debug.get().increment();
        }

        @Override
        public void incrementInfo() {
            info.get().increment();
        }

        @Override
        public void incrementWarn() {
            warn.get().increment();
        }

        @Override
        public void incrementError() {
            error.get().increment();
        }

    }

    /**
     * A lazy metric is only added to the metric registry when it is used.
     */
    @ThreadSafe
    private final class LazyMetric implements Supplier<LongAdderMetric> {

        @GuardedBy("this")
        private volatile Supplier<LongAdderMetric> supplier;

        LazyMetric(String code, String level) {
            supplier = new Supplier<LongAdderMetric>() {
                @Override
                public LongAdderMetric get() {
                    // Each call to the initial supplier allocates a metric, and a caller that
                    // loses the race discards its own.
                    final LongAdderMetric metric = new LongAdderMetric();
                    // Don't allow two (concurrent) gets to add the metric
                    synchronized (this) {
                        // The lock is the anonymous supplier itself; if the field no longer points
                        // at it, another thread has already installed the winning metric.
                        if (supplier != this) {
                            // Lost the race; get the winner
                            return supplier.get();
                        }
                        // Swapping before registration lets concurrent callers share one metric,
                        // but registration happens outside the lock, so an increment can reach the
                        // metric before the registry holds it.
                        supplier = () -> metric;
                    }

                    // Dimensions are added as code then level, giving dimension values [code,
                    // level]; jmxProperties relies on that order, e.g. code "X" and level "warn"
                    // become level=warn, code=X.
                    registry.addLongMetrics(
                            MeasuredEntityName.createMeasuredEntityName(ENTITY_CLASS)
                                    .dimension("code", code)
                                    .dimension("level", level),
                            Collections.singletonMap("count", metric));
                    return metric;
                }
            };
        }

        @Override
        public LongAdderMetric get() {
            return supplier.get();
        }
    }

    /**
     * Requires at least two dimension values, with the code at index 0 and the level at index 1.
     */
    private static List<Pair<String, String>> jmxProperties(
            List<String> dimensionValues) {
        return Arrays.asList(
                Pair.of("level", dimensionValues.get(1)),
                Pair.of("code", dimensionValues.get(0)));
    }

    /**
     * Expose metrics as MBeans.
     */
    public static final class MetricRegistryListener
            implements DiffusionMetricRegistry.Listener {

        private final ManagementService management;

        /**
         * Create listener.
         *
         * @param management the management service
         */
        public MetricRegistryListener(ManagementService management) {
            this.management = management;
        }

        @Override
        public void onLongMetricsAdded(
                MeasuredEntityName entity,
                Map<String, LongMetric> metrics,
                DiffusionMetricRegistry.RegistrationOptions registrationOptions) {

            // Additions for other entity classes are ignored.
            if (ENTITY_CLASS.equals(entity.getEntityClass())) {
                final LongMetric metric = metrics.get("count");
                // The MXBean lambda reads the metric's current value on each access rather than a
                // snapshot.
                management.register(
                        (LogMetricsMXBean) metric::longValue,
                        LogMetricsMXBean.class,
                        JMX_TYPE,
                        null,
                        jmxProperties(entity.getDimensionValues()));
            }

        }

        /**
         * Removal leaves MBeans in place; for log entities they are only unregistered by
         * LogStatistics.dispose.
         */
        @Override
        public void onLongMetricsRemoved(
                MeasuredEntityName entity, Map<String, LongMetric> metrics) {
            // Do nothing
        }
    }

}
