package com.dortaria.diffusion.statistics.collectors;

import com.dortaria.diffusion.management.ManagementService;
import com.dortaria.diffusion.metrics.RemoteServerMetricsMXBean;
import com.dortaria.diffusion.statistics.DiffusionMetricRegistry;
import com.dortaria.diffusion.statistics.LongAdderMetric;
import com.dortaria.diffusion.statistics.LongMetric;
import com.dortaria.diffusion.statistics.MeasuredEntityName;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import net.jcip.annotations.ThreadSafe;

/**
 * Remote server metrics.
 */
@ThreadSafe
public final class RemoteServerMetricsImpl implements RemoteServerRegisterableMetrics {
    /**
     * The same JMX type is used to register and to unregister. Together with serverName it
     * identifies this server's bean.
     */
    private static final String JMX_TYPE = "RemoteServerMetrics";

    /** The remote server name */
    private final String serverName;
    /** The diffusion metric registry */
    private final DiffusionMetricRegistry registry;
    /** The diffusion management service */
    private final ManagementService managementService;

    /** Bytes received from a remote server. */
    private final LongAdderMetric bytes = new LongAdderMetric();

    /**
     * Create the instance.
     *
     * @param name The remote server name the metrics will be collected for
     * @param registry The diffusion metric registry
     * @param managementService The diffusion management service
     */
    public RemoteServerMetricsImpl(String name, DiffusionMetricRegistry registry, ManagementService managementService) {
        this.serverName = name;
        this.registry = registry;
        this.managementService = managementService;
    }

    @Override
    public void addBytes(long count) {
        // The count is added as given, with no range check.
        bytes.add(count);
    }

    @Override
    public void unregister() {
        // A new map is built holding the same name and the same bytes metric as at registration.
        registry.removeLongMetrics(name(), metricsMap());
        managementService.unregister(JMX_TYPE, serverName, Collections.emptyList());
    }

    @Override
    public void register() {
        // Each registration makes a new MBeanImpl, but it reads the same bytes counter, so the
        // count carries over across unregister and register.
        registry.addLongMetrics(name(), metricsMap(), DiffusionMetricRegistry.RegistrationOptions.DEFAULT_REGISTRATION_OPTIONS);
        managementService
                .register(new MBeanImpl(), RemoteServerMetricsMXBean.class, JMX_TYPE, serverName, Collections.emptyList());
    }

    /**
     * @return The metrics as a map of name to metric.
     */
    private Map<String, LongMetric> metricsMap() {
        final Map<String, LongMetric> result = new HashMap<>();
        result.put("bytes", bytes);
        return result;
    }

    /** @return The measured entity name associated with the remote server */
    private MeasuredEntityName name() {
        // Entity "remote_servers" with the dimension server set to serverName, so each remote
        // server has its own metrics.
        return MeasuredEntityName.createMeasuredEntityName("remote_servers").dimension("server", serverName);
    }

    /**
     * The remote server metrics mbean.
     */
    private class MBeanImpl implements RemoteServerMetricsMXBean {
        @Override
        public long getBytes() {
            return bytes.longValue();
        }
    }
}
