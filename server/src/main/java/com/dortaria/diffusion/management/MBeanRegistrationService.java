package com.dortaria.diffusion.management;

import com.dortaria.diffusion.DiffusionControllerMXBean;
import com.dortaria.diffusion.replication.hazelcast.ClusterInfoMXBean;
import com.dortaria.repackaged.picocontainer.Startable;

import net.jcip.annotations.ThreadSafe;

/**
 * Registers the server's own MBean while the server runs, and the cluster's when the server is a
 * member of one. The container takes the constructor with the cluster's MBean when it holds one.
 */
@ThreadSafe
public final class MBeanRegistrationService implements Startable {

    private static final String JMX_TYPE = "Server";
    private static final String CLUSTER_JMX_TYPE = "ClusterInfo";

    private final ManagementService managementService;
    private final DiffusionControllerMXBean serverMBean;
    private final ClusterInfoMXBean clusterMBean;

    /**
     * Constructor.
     *
     * @param managementService the management service
     * @param serverMBean the server MBean
     */
    public MBeanRegistrationService(
        ManagementService managementService,
        DiffusionControllerMXBean serverMBean) {
        this(managementService, serverMBean, null);
    }

    /**
     * Constructor for a member of a cluster.
     *
     * @param managementService the management service
     * @param serverMBean the server MBean
     * @param clusterMBean the cluster MBean
     */
    public MBeanRegistrationService(
        ManagementService managementService,
        DiffusionControllerMXBean serverMBean,
        ClusterInfoMXBean clusterMBean) {
        this.managementService = managementService;
        this.serverMBean = serverMBean;
        this.clusterMBean = clusterMBean;
    }

    @Override
    public void start() {
        managementService.register(serverMBean, DiffusionControllerMXBean.class, JMX_TYPE);
        if (clusterMBean != null) {
            managementService.register(clusterMBean, ClusterInfoMXBean.class, CLUSTER_JMX_TYPE);
        }
    }

    @Override
    public void stop() {
        managementService.unregister(JMX_TYPE);
        if (clusterMBean != null) {
            managementService.unregister(CLUSTER_JMX_TYPE);
        }
    }
}
