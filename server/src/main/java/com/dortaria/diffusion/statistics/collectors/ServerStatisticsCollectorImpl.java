/*
 * Keeps server-wide totals of network bytes received and sent, and publishes them both as registry
 * metrics under "network" and as a JMX bean. start also has the server session and topic metrics
 * register their own server-level metrics, and stop removes all three groups in the same order.
 * Any thread can update the totals through updateNetworkInbound and updateNetworkOutbound. Nothing
 * here resets the counters, so after a stop followed by a start the metrics carry on from the
 * totals already accumulated.
 */
package com.dortaria.diffusion.statistics.collectors;

import com.dortaria.diffusion.management.ManagementService;
import com.dortaria.diffusion.metrics.NetworkMetricsMXBean;
import com.dortaria.diffusion.statistics.DiffusionMetricRegistry;
import com.dortaria.diffusion.statistics.LongAdderMetric;
import com.dortaria.diffusion.statistics.LongMetric;
import com.dortaria.diffusion.statistics.MeasuredEntityName;
import com.dortaria.diffusion.statistics.metriccollectors.SessionMetricsImpl;
import com.dortaria.diffusion.statistics.metriccollectors.TopicMetricsImpl;

import java.util.HashMap;
import java.util.Map;

import net.jcip.annotations.ThreadSafe;

/**
 * Collects server-wide network statistics and registers the server session
 * and topic metrics.
 */
@ThreadSafe
public final class ServerStatisticsCollectorImpl implements ServerStatisticsCollector {
    /**
     * The register and unregister calls both use this type, and unregister identifies the bean by
     * the type alone.
     */
    private static final String NETWORK_METRICS_JMX_TYPE = "NetworkMetrics";

    /** Network bytes received and sent */
    private final LongAdderMetric networkInboundBytes = new LongAdderMetric();
    /**
     * Total bytes sent, published as outbound_bytes.
     */
    private final LongAdderMetric networkOutboundBytes = new LongAdderMetric();

    /** {@link SessionMetricsImpl} instance. */
    private final SessionMetricsImpl serverSessionMetrics;

    /** {@link TopicMetricsImpl} instance. */
    private final TopicMetricsImpl serverTopicMetrics;

    /**
     * Constructor.
     *
     * @param serverSessionMetrics The {@link SessionMetricsImpl} to use
     * @param serverTopicMetrics The {@link TopicMetricsImpl} to use
     */
    public ServerStatisticsCollectorImpl(
        SessionMetricsImpl serverSessionMetrics,
        TopicMetricsImpl serverTopicMetrics) {

        this.serverSessionMetrics = serverSessionMetrics;
        this.serverTopicMetrics = serverTopicMetrics;
    }

    @Override
    public void start(DiffusionMetricRegistry registry, ManagementService managementService) {
        // The network metrics are registered first, then the session metrics and then the topic
        // metrics.
        registerNetworkMetrics(registry, managementService);

        serverSessionMetrics.registerServerMetrics(registry, managementService);
        serverTopicMetrics.registerServerMetrics(registry, managementService);
    }

    @Override
    public void stop(DiffusionMetricRegistry registry, ManagementService managementService) {
        // Removal follows the same order that start registers in.
        unregisterNetworkMetrics(registry, managementService);

        serverSessionMetrics.unregisterServerMetrics(registry, managementService);
        serverTopicMetrics.unregisterServerMetrics(registry, managementService);
    }

    /**
     * Register {@link NetworkMetricsMXBean}.
     *
     * @param registry Metrics registry
     * @param managementService Management service
     */
    private void registerNetworkMetrics(DiffusionMetricRegistry registry, ManagementService managementService) {
        // Each call builds a new map, but it always holds the same two counter instances, so the
        // later removal names the metrics that were registered here.
        registry.addLongMetrics(MeasuredEntityName.createMeasuredEntityName("network"), networkMetricsMap());
        // A new bean is created on each start; it reads the outer counters, so its values continue
        // across restarts.
        managementService.register(new NetworkMetricsMBean(), NetworkMetricsMXBean.class, NETWORK_METRICS_JMX_TYPE);
    }

    /**
     * Unregister {@link NetworkMetricsMXBean}.
     *
     * @param registry Metrics registry
     * @param managementService Management service
     */
    private void unregisterNetworkMetrics(DiffusionMetricRegistry registry, ManagementService managementService) {
        registry.removeLongMetrics(MeasuredEntityName.createMeasuredEntityName("network"), networkMetricsMap());
        // Only the type is passed here, matching the registration call, which gives no further
        // name.
        managementService.unregister(NETWORK_METRICS_JMX_TYPE);
    }

    /**
     * @return The metrics as a map of name to metric
     */
    private Map<String, LongMetric> networkMetricsMap() {
        // A new map is built on each call so that the registry never shares a map with this class.
        final Map<String, LongMetric> result = new HashMap<>();
        result.put("inbound_bytes", networkInboundBytes);
        result.put("outbound_bytes", networkOutboundBytes);
        return result;
    }

    @Override
    public void updateNetworkInbound(int bytesReceived) {
        // The int byte count is added to a long-valued total, so the total can grow beyond the int
        // range.
        networkInboundBytes.add(bytesReceived);
    }

    @Override
    public void updateNetworkOutbound(int bytesSent) {
        networkOutboundBytes.add(bytesSent);
    }


    /**
     * The network metrics mbean.
     */
    private class NetworkMetricsMBean implements NetworkMetricsMXBean {

        @Override
        public long getInboundBytes() {
            // Reads the same counter that the registry publishes as inbound_bytes.
            return networkInboundBytes.longValue();
        }

        @Override
        public long getOutboundBytes() {
            // Reads the same counter that the registry publishes as outbound_bytes.
            return networkOutboundBytes.longValue();
        }
    }
}
