package com.dortaria.diffusion.servers;

import com.dortaria.diffusion.client.features.control.RemoteServers;

import java.util.concurrent.CompletableFuture;

/**
 * Service for controlling a link with a remote server.
 */
interface RemoteServerLink {
    /**
     * Returns the server Name.
     *
     * @return unique server name value
     */
    String getServerName();

    /**
     * Returns the server type.
     *
     * @return server type value
     */
    RemoteServers.RemoteServer.Type getType();

    /**
     * Check remote server status.
     *
     * @param samePrincipal check flag
     * @return remote server status
     */
    CompletableFuture<RemoteServers.CheckRemoteServerResult>
    check(boolean samePrincipal);
}
