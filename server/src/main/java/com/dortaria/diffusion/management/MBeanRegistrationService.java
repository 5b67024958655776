package com.dortaria.diffusion.management;

import com.dortaria.diffusion.DiffusionControllerMXBean;
import com.dortaria.repackaged.picocontainer.Startable;

import net.jcip.annotations.ThreadSafe;

/**
 * Registers the server's own MBean while the server runs.
 */
@ThreadSafe
public final class MBeanRegistrationService implements Startable {

    private static final String JMX_TYPE = "Server";

    private final ManagementService managementService;
    private final DiffusionControllerMXBean serverMBean;

    /**
     * Constructor.
     *
     * @param managementService the management service
     * @param serverMBean the server MBean
     */
    public MBeanRegistrationService(
        ManagementService managementService,
        DiffusionControllerMXBean serverMBean) {
        this.managementService = managementService;
        this.serverMBean = serverMBean;
    }

    @Override
    public void start() {
        managementService.register(serverMBean, DiffusionControllerMXBean.class, JMX_TYPE);
    }

    @Override
    public void stop() {
        managementService.unregister(JMX_TYPE);
    }
}
