package com.dortaria.diffusion.webserver;

import com.dortaria.diffusion.clients.manager.ClusterPeerSessionManager;
import com.dortaria.diffusion.clients.manager.ReverseConnectionSessionManager;
import com.dortaria.diffusion.timeout.TimeoutSupervisor;
import com.dortaria.diffusion.util.concurrent.threads.ExecutionPool;
import com.dortaria.diffusion.webserver.services.fileservice.VirtualHostMXBean;

import java.util.concurrent.ScheduledExecutorService;

/**
 * Makes the configured web servers, and registers their virtual hosts for management.
 */
public interface WebServerManager {

    /**
     * Returns the web server of a name, made the first time it is asked for.
     *
     * @param name the name of the web server configuration
     * @param clusterPeerSessionManager the sessions of cluster peers
     * @param reverseConnectionSessionManager the sessions of reverse connections
     * @param backgroundThreadPool the background thread pool
     * @param timeoutSupervisor the timeout supervisor
     * @param inboundThreadPool the inbound thread pool
     * @return the web server, or null if none is configured with the name
     */
    WebServer loadWebServer(
        String name,
        ClusterPeerSessionManager clusterPeerSessionManager,
        ReverseConnectionSessionManager reverseConnectionSessionManager,
        ScheduledExecutorService backgroundThreadPool,
        TimeoutSupervisor timeoutSupervisor,
        ExecutionPool inboundThreadPool);

    /**
     * Registers a virtual host for management.
     *
     * @param virtualHost the virtual host
     * @param managementName its unique name
     */
    void registerVirtualHost(VirtualHostMXBean virtualHost, String managementName);
}
