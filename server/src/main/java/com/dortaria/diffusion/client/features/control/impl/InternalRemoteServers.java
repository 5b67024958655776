package com.dortaria.diffusion.client.features.control.impl;

import com.dortaria.diffusion.client.features.control.RemoteServers;

import java.util.concurrent.CompletableFuture;

/**
 * The remote servers feature with what the server uses internally.
 */
public interface InternalRemoteServers extends RemoteServers {

    /**
     * Tells the remote server that this session is the connection of the secondary acceptor it
     * asked for.
     *
     * @param serverName the name of the remote server definition
     * @param requestId the id of the request for the connection
     * @return completes when the remote server has accepted the connection
     */
    CompletableFuture<?> registerSecondaryAcceptor(String serverName, String requestId);
}
