package com.dortaria.diffusion.servers;

import com.dortaria.diffusion.client.features.control.RemoteServers;
import com.dortaria.diffusion.clients.InternalClient;
import com.dortaria.diffusion.clients.manager.ReverseConnectionSessionManager;
import com.dortaria.diffusion.replication.ReplicableServices;

import java.util.List;
import java.util.concurrent.CompletableFuture;

/**
 * Stores and manages remote server links.
 */
interface RemoteServerManager
        extends RemoteServerRegistry,
        RemoteServerMissingTopicNotifiers,
        ReverseConnectionSessionManager,
        ReplicableServices {
    /**
     * Initialise data.
     *
     * @param remoteServers - initial {@link RemoteServerDefinition} collection.
     */
    void loadRemoteServers(List<RemoteServerDefinition> remoteServers);

    /**
     * Create remote server link.
     *
     * @param remoteServer - {@link RemoteServerDefinition} data
     */
    void newRemoteServer(RemoteServerDefinition remoteServer);

    /**
     * Remove remote server link.
     *
     * @param serverName remote server name
     */
    void removeRemoteServer(String serverName);

    /**
     * Check remote server status by name.
     *
     * @param serverName - remote server name
     * @param forceCheck - check flag
     * @return remote server status
     */
    CompletableFuture<RemoteServers.CheckRemoteServerResult>
    checkRemoteServer(
            String serverName,
            boolean forceCheck);

    /**
     * Register with acceptor via existing client connection. Used for
     * sessions initiated by the remote server (reverse connections).
     *
     * @param client virtual client available for reverse connections
     * @param sourceAddress acceptor source address
     * @param sourcePort acceptor source port number
     * @return a future that completes when registration is done
     */
    CompletableFuture<Void>
    registerSecondaryAcceptor(
            InternalClient client,
            String sourceAddress,
            String sourcePort);

    /**
     * Shut down remote server links.
     */
    void shutDown();
}
