/*
 * Keeps one WebServer for each configured name. The server is built on the first call that asks
 * for that name and is reused for every later call. Configuration, class pool, parser and
 * management service come from the constructor. Session managers, thread pools and the timeout
 * supervisor come with each call, so only the first caller's values reach the server that is
 * built. The manager passes itself to each server it builds, which gives the server access to
 * registerVirtualHost.
 */
package com.dortaria.diffusion.webserver;

import com.dortaria.diffusion.api.config.ServerConfig;
import com.dortaria.diffusion.api.config.WebServerConfig;
import com.dortaria.diffusion.client.info.ClientInfoSource;
import com.dortaria.diffusion.clients.manager.ClusterPeerSessionManager;
import com.dortaria.diffusion.clients.manager.ReverseConnectionSessionManager;
import com.dortaria.diffusion.comms.tcp.MessageFromClientParser;
import com.dortaria.diffusion.configuration.BootstrapConfig;
import com.dortaria.diffusion.container.ApplicationContainer;
import com.dortaria.diffusion.management.ManagementService;
import com.dortaria.diffusion.timeout.TimeoutSupervisor;
import com.dortaria.diffusion.util.concurrent.threads.ExecutionPool;
import com.dortaria.diffusion.webserver.services.fileservice.VirtualHostMXBean;
import com.dortaria.diffusion.xmlproperties.XmlConfigurationLoader;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

import org.apache.tapestry5.internal.plastic.PlasticClassPool;

/**
 * Makes each configured web server once, for the connectors that name it.
 */
@ThreadSafe
public final class WebServerManagerImpl implements WebServerManager {

    /**
     * Every virtual host is registered with this same type and is told apart only by its
     * management name.
     */
    private static final String VIRTUAL_HOST_JMX_TYPE = "VirtualHost";

    private final ServerConfig theServerConfig;
    private final XmlConfigurationLoader theConfigurationLoader;
    private final ApplicationContainer theApplicationContainer;
    private final BootstrapConfig theBootstrapConfig;
    private final PlasticClassPool thePlasticClassPool;
    private final MessageFromClientParser theMessageParser;
    private final ClientInfoSource theClientInfoSource;
    private final ManagementService theManagementService;

    /**
     * Read and written only inside the synchronized loadWebServer. It holds only names that
     * matched a configuration, so a name with no configuration is searched for again on every
     * call.
     */
    @GuardedBy("this")
    private final Map<String, WebServer> theWebServers = new HashMap<>();

    /**
     * Constructor.
     *
     * @param serverConfig the server configuration
     * @param configurationLoader loads alias files
     * @param applicationContainer makes HTTP service handlers
     * @param bootstrapConfig the bootstrap configuration
     * @param plasticClassPool the class pool of the client services
     * @param messageParser parses messages from clients
     * @param clientInfoSource finds what is kept of client sessions
     * @param managementService registers virtual hosts for management
     */
    public WebServerManagerImpl(
        ServerConfig serverConfig,
        XmlConfigurationLoader configurationLoader,
        ApplicationContainer applicationContainer,
        BootstrapConfig bootstrapConfig,
        PlasticClassPool plasticClassPool,
        MessageFromClientParser messageParser,
        ClientInfoSource clientInfoSource,
        ManagementService managementService) {
        theServerConfig = serverConfig;
        theConfigurationLoader = configurationLoader;
        theApplicationContainer = applicationContainer;
        theBootstrapConfig = bootstrapConfig;
        thePlasticClassPool = plasticClassPool;
        theMessageParser = messageParser;
        theClientInfoSource = clientInfoSource;
        theManagementService = managementService;
    }

    @Override
    public synchronized WebServer loadWebServer(
        String name,
        ClusterPeerSessionManager clusterPeerSessionManager,
        ReverseConnectionSessionManager reverseConnectionSessionManager,
        ScheduledExecutorService backgroundThreadPool,
        TimeoutSupervisor timeoutSupervisor,
        ExecutionPool inboundThreadPool) {

        // A cached server is returned whatever the other arguments are. For example, two
        // connectors that both name "default" but pass different thread pools share the server
        // built with the first connector's pools.
        final WebServer existing = theWebServers.get(name);
        if (existing != null) {
            return existing;
        }
        // Configurations are scanned in order and the loop returns at the first match, so a later
        // configuration with the same name is never used.
        for (WebServerConfig config : theServerConfig.getWebServers()) {
            if (config.getName().equals(name)) {
                // The MIME types and the server-wide maximum message size come from the server
                // configuration. Everything else comes from the constructor or from this call.
                final WebServer result = new WebServerImpl(
                    this,
                    config,
                    theServerConfig.getMimes(),
                    theConfigurationLoader,
                    clusterPeerSessionManager,
                    reverseConnectionSessionManager,
                    theServerConfig.getMaximumMessageSize(),
                    theApplicationContainer,
                    theBootstrapConfig,
                    thePlasticClassPool,
                    theMessageParser,
                    backgroundThreadPool,
                    timeoutSupervisor,
                    inboundThreadPool,
                    theClientInfoSource);
                // The map is filled before returning so that the next call finds the server at the
                // cache check. Building happens inside the lock, so concurrent callers for the
                // same name wait instead of building two servers.
                theWebServers.put(name, result);
                return result;
            }
        }
        // Nothing is cached for an unknown name, and every such call returns null.
        return null;
    }

    @Override
    public void registerVirtualHost(VirtualHostMXBean virtualHost, String managementName) {
        // The host is registered through the VirtualHostMXBean interface. Its management name must
        // be unique among virtual hosts, since the type is shared.
        theManagementService.register(virtualHost, VirtualHostMXBean.class, VIRTUAL_HOST_JMX_TYPE, managementName);
    }
}
