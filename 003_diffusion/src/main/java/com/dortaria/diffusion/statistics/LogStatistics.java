/*
 * Counts log output per message code and level, creating each count metric only when that code and
 * level is first logged. The constructor installs newCounter as the logger's counter factory. Each
 * counter holds five lazy metrics, one per level; on first increment, a lazy metric creates a
 * LongAdderMetric and adds it to the registry under entity class "log", with dimensions code then
 * level. The nested listener registers a JMX bean for each "log" entity it is told about. dispose
 * unregisters those beans through the service set by registerMBeans, then removes the counter
 * factory.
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
import java.util.function.Supplier;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

/**
 * MBeans to count log output against a unique identifier and level.
 */
@ThreadSafe
public final class LogStatistics implements Disposable {

    private static final String ENTITY_CLASS = "log";
    private static final String JMX_TYPE = "LogMetrics";

    private final DiffusionMetricRegistry registry;
    /**
     * Volatile so that dispose sees the value set by registerMBeans. While it is still null,
     * dispose unregisters nothing.
     */
    private volatile ManagementService managementService;

    /**
     * Constructor.
     *
     * @param registry
     *            the metric registry to use
     */
    public LogStatistics(DiffusionMetricRegistry registry) {
        this.registry = registry;
        // Because the factory is installed here, counters and their metrics may be created before
        // registerMBeans is called.
        I18nLogger.setLogCounterFactory(this::newCounter);
    }

    /**
     * Set the management service used to unregister the MBeans on
     * disposal.
     *
     * @param management
     *            the management service
     */
    public void registerMBeans(ManagementService management) {
        managementService = management;
    }

    @Override
    public void dispose() {
        // Reads the volatile once, so the null check and the loop use the same service.
        ManagementService management = managementService;
        if (management != null) {
            // jmxProperties rebuilds the same property list the listener used at registration, so
            // each unregister names the bean that was registered.
            for (final MeasuredEntityName entityName : registry.getMeasuredEntityNamesByClass(ENTITY_CLASS).getSecond()) {
                management.unregister(JMX_TYPE, null, jmxProperties(entityName.getDimensionValues()));
            }
        }

        I18nLogger.removeLogCounterFactory();
    }

    LogCounter newCounter(String code) {
        return new LogCounterImplementation(code);
    }

    private final class LogCounterImplementation implements LogCounter {

        private final LazyMetric trace;
        private final LazyMetric debug;
        private final LazyMetric info;
        private final LazyMetric warn;
        private final LazyMetric error;

        /**
         * Constructor.
         *
         * @param code
         *            the log message code
         */
        LogCounterImplementation(String code) {
            // Only the lazy wrappers are built here; no registry entry exists for a level until
            // its first increment.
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

    @ThreadSafe
    private final class LazyMetric implements Supplier<LongAdderMetric> {

        /**
         * Starts as the initialising supplier below. It is replaced at most once, by a constant
         * supplier returning the created metric.
         */
        @GuardedBy("Writes guarded by initial instance")
        private volatile Supplier<LongAdderMetric> supplier;

        LazyMetric(final String code, final String level) {

            supplier = new Supplier<LongAdderMetric>() {

                @Override
                public LongAdderMetric get() {

                    // The metric is created before locking. A thread that loses the race discards
                    // its metric unused.
                    LongAdderMetric metric = new LongAdderMetric();

                    // The check and the replacement are atomic among threads that read the
                    // initialiser. Example: threads T1 and T2 both enter; T1 installs () ->
                    // metricA, then T2 sees supplier != this and returns metricA. Later callers
                    // read the constant supplier and never reach this code.
                    synchronized (this) {
                        if (supplier != this) {
                            // Another thread has replaced this instance
                            return supplier.get();
                        } else {
                            supplier = () -> metric;
                        }
                    }

                    // Only the thread that installed the metric adds it to the registry, and it
                    // does so outside the lock. Another thread may therefore increment the metric
                    // before it is registered. Every "log" entity uses the single metric name
                    // "count", so the registry's name-set check is satisfied.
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
     * Index 0 is the code and index 1 the level, because the code dimension is added before the
     * level dimension. The pairs themselves are listed level first.
     */
    private static List<Pair<String, String>> jmxProperties(List<String> dimensionValues) {
        return Arrays.asList(
            Pair.of("level", dimensionValues.get(1)),
            Pair.of("code", dimensionValues.get(0)));
    }

    /**
     * Registry listener that registers MBeans.
     */
    public static final class MetricRegistryListener implements DiffusionMetricRegistry.Listener {

        private final ManagementService management;

        /**
         * Constructor.
         *
         * @param management
         *            the management service
         */
        public MetricRegistryListener(ManagementService management) {
            this.management = management;
        }

        @Override
        public void onLongMetricsAdded(
            MeasuredEntityName entity,
            Map<String, LongMetric> metrics,
            DiffusionMetricRegistry.RegistrationOptions registrationOptions) {
            // Entities of other classes are ignored. The bean is bound to the live metric, so each
            // query reads the current count through longValue.
            if (ENTITY_CLASS.equals(entity.getEntityClass())) {
                LongMetric metric = metrics.get("count");
                management.register(
                    (LogMetricsMXBean) metric::longValue,
                    LogMetricsMXBean.class,
                    JMX_TYPE, null, jmxProperties(entity.getDimensionValues()));
            }
        }

        /**
         * Removals are ignored, so beans stay registered until dispose unregisters them.
         */
        @Override
        public void onLongMetricsRemoved(
            MeasuredEntityName entity,
            Map<String, LongMetric> metrics) {
        }
    }

}
