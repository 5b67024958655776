/*
 * Exposes over JMX the names of the session and topic metric collectors. It registers itself under
 * one type key when the container starts it and unregisters by that key when it stops. Each getter
 * asks the collector services afresh on every call and holds no copy, so the names follow puts and
 * removes as they happen.
 */
package com.dortaria.diffusion.statistics.metriccollectors;

import com.dortaria.diffusion.client.features.control.Metrics;
import com.dortaria.diffusion.management.ManagementService;
import com.dortaria.repackaged.picocontainer.Startable;

import java.util.List;
import java.util.stream.Collectors;

import net.jcip.annotations.ThreadSafe;

/**
 * The MBean that names the metric collectors of the server, registered
 * while the server runs.
 */
@ThreadSafe
public final class MetricCollectorsMXBeanImpl implements MetricCollectorsMXBean, Startable {

    /**
     * start and stop both use this key, so changing it in one place only would leave the MBean
     * registered after stop.
     */
    private static final String JMX_TYPE = "MetricCollectors";

    private final ManagementService management;
    private final SessionMetricCollectorServices sessionCollectors;
    private final TopicMetricCollectorServices topicCollectors;

    /**
     * Constructor.
     *
     * @param management the management service
     * @param sessionCollectors the session metric collectors
     * @param topicCollectors the topic metric collectors
     */
    public MetricCollectorsMXBeanImpl(
        ManagementService management,
        SessionMetricCollectorServices sessionCollectors,
        TopicMetricCollectorServices topicCollectors) {
        this.management = management;
        this.sessionCollectors = sessionCollectors;
        this.topicCollectors = topicCollectors;
    }

    @Override
    public void start() {
        management.register(this, MetricCollectorsMXBean.class, JMX_TYPE);
    }

    @Override
    public void stop() {
        management.unregister(JMX_TYPE);
    }

    @Override
    public List<String> getSessionMetricCollectors() {
        // The list comes back in the order getCollectors returns, which its contract gives as name
        // order.
        return names(sessionCollectors.getCollectors());
    }

    @Override
    public List<String> getTopicMetricCollectors() {
        return names(topicCollectors.getCollectors());
    }

    /**
     * Keeps the order of the input and returns a new list on each call, empty when there are no
     * collectors.
     */
    private static List<String> names(List<? extends Metrics.MetricCollector> collectors) {
        return collectors.stream().map(Metrics.MetricCollector::getName).collect(Collectors.toList());
    }
}
