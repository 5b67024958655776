package com.dortaria.diffusion.statistics.metriccollectors;

import static com.dortaria.diffusion.statistics.MeasuredEntityName.createMeasuredEntityName;

import com.dortaria.diffusion.management.ManagementService;
import com.dortaria.diffusion.statistics.DiffusionMetricRegistry;
import com.dortaria.diffusion.statistics.LongMetric;
import com.dortaria.diffusion.statistics.MeasuredEntityName;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

/**
 * Base of the metrics of the server or of a metric collector, which are
 * registered with the metric registry and as an MBean. The server's metrics
 * are measured entity {@code <entity class>}; a collector's are
 * {@code <entity class>} with the dimension {@code collector} and one
 * dimension for each group-by key.
 */
@ThreadSafe
public abstract class AbstractMetricsImpl {

    private static final String COLLECTOR_DIMENSION = "collector";

    private final String entityClass;
    private final String collectorName;

    @GuardedBy("this")
    private Map<String, LongMetric> metrics;

    /**
     * Constructor.
     *
     * @param entityClass the measured entity class
     * @param collectorName the name of the collector, or null for the
     *        server's metrics
     */
    protected AbstractMetricsImpl(String entityClass, String collectorName) {
        this.entityClass = entityClass;
        this.collectorName = collectorName;
    }

    /**
     * @return the name of the collector, or null for the server's metrics
     */
    public final String getCollectorName() {
        return collectorName;
    }

    /**
     * @return the metrics, by name
     */
    protected abstract Map<String, LongMetric> metricsMap();

    /**
     * Register the MBean of the metrics.
     *
     * @param management the management service
     * @param groupByKeys the group-by keys of the collector
     * @param groupByValues the values of the group
     */
    protected abstract void registerMBean(
        ManagementService management,
        List<String> groupByKeys,
        List<String> groupByValues);

    /**
     * Unregister the MBean of the metrics.
     *
     * @param management the management service
     * @param groupByKeys the group-by keys of the collector
     * @param groupByValues the values of the group
     */
    protected abstract void unregisterMBean(
        ManagementService management,
        List<String> groupByKeys,
        List<String> groupByValues);

    /**
     * Register these as the server's metrics.
     *
     * @param registry the metric registry
     * @param management the management service
     */
    public final void registerServerMetrics(DiffusionMetricRegistry registry, ManagementService management) {
        registry.addLongMetrics(createMeasuredEntityName(entityClass), metrics());
        registerMBean(management, Collections.emptyList(), Collections.emptyList());
    }

    /**
     * Unregister these as the server's metrics.
     *
     * @param registry the metric registry
     * @param management the management service
     */
    public final void unregisterServerMetrics(DiffusionMetricRegistry registry, ManagementService management) {
        registry.removeLongMetrics(createMeasuredEntityName(entityClass), metrics());
        unregisterMBean(management, Collections.emptyList(), Collections.emptyList());
    }

    /**
     * Register these as the metrics of a group of a collector.
     *
     * @param registry the metric registry
     * @param management the management service
     * @param options the registration options
     * @param groupByKeys the group-by keys of the collector
     * @param groupByValues the values of the group
     */
    public final void registerMetricCollector(
        DiffusionMetricRegistry registry,
        ManagementService management,
        DiffusionMetricRegistry.RegistrationOptions options,
        List<String> groupByKeys,
        List<String> groupByValues) {
        registry.addLongMetrics(collectorEntity(groupByKeys, groupByValues), metrics(), options);
        registerMBean(management, groupByKeys, groupByValues);
    }

    /**
     * Unregister these as the metrics of a group of a collector.
     *
     * @param registry the metric registry
     * @param management the management service
     * @param groupByKeys the group-by keys of the collector
     * @param groupByValues the values of the group
     */
    public final void unregisterMetricCollector(
        DiffusionMetricRegistry registry,
        ManagementService management,
        List<String> groupByKeys,
        List<String> groupByValues) {
        registry.removeLongMetrics(collectorEntity(groupByKeys, groupByValues), metrics());
        unregisterMBean(management, groupByKeys, groupByValues);
    }

    private MeasuredEntityName collectorEntity(List<String> groupByKeys, List<String> groupByValues) {
        return createMeasuredEntityName(entityClass)
            .dimension(COLLECTOR_DIMENSION, collectorName)
            .dimension(groupByKeys, groupByValues);
    }

    /**
     * The registry removes only the metrics it was given, so the same map is
     * used for every registration.
     */
    private synchronized Map<String, LongMetric> metrics() {
        if (metrics == null) {
            metrics = Collections.unmodifiableMap(metricsMap());
        }
        return metrics;
    }
}
