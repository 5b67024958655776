package com.dortaria.diffusion.servers;

import com.dortaria.diffusion.client.features.control.RemoteServers;
import com.dortaria.diffusion.clients.InternalClient;
import com.dortaria.repackaged.picocontainer.Startable;

import java.util.List;
import java.util.concurrent.CompletableFuture;

/**
 * Manager for links to one or more client-primary servers that will provide secondary sessions.
 *
 */
public interface RemoteServerPrimaryLinkManager extends Startable {

    /**
     * Load definitions.
     * @param definitions
     */
    void load(List<RemoteServers.PrimaryInitiator> definitions);

    /**
     * Add or update a definition.
     * @param definition
     */
    void add(RemoteServers.PrimaryInitiator definition);

    /**
     * Remove a definition.
     * @param serverName
     * @return {@code true} if the server was found.
     */
    boolean remove(String serverName);

    /**
     * Generate the check result for a server.
     * @param serverName
     * @param retry
     * @return check result.
     */
    CompletableFuture<RemoteServers.CheckRemoteServerResult> check(String serverName, boolean retry);

    /**
     * Register a newly-created secondary acceptor with the appropriate link.
     * @param internalClient
     * @param serverName
     * @param clientRequestId
     * @return a future which completes when the registration is complete.
     */
    CompletableFuture<Void> registerSecondaryAcceptor(InternalClient internalClient, String serverName, String clientRequestId);
}
