package com.dortaria.diffusion.servers;

import com.dortaria.diffusion.client.features.control.RemoteServers;
import com.dortaria.diffusion.clients.InternalClient;

import java.util.concurrent.CompletableFuture;

/**
 * The link of a primary initiator to its secondary acceptors.
 */
public interface RemoteServerPrimaryLink extends RemoteServerLink {

    /** @return the name of the primary initiator */
    String getServerName();

    /** @param activate whether the link is active after it connects */
    void startConnections(boolean activate);

    /**
     * @param internalClient the session of the secondary acceptor
     * @param clientRequestId identifies the request
     * @return completes when the connection is made
     */
    CompletableFuture<Void> registerSecondaryAcceptor(InternalClient internalClient, String clientRequestId);

    /**
     * @param scheduleRetry whether to retry a failed connection
     * @return the state of the connections
     */
    CompletableFuture<RemoteServers.CheckRemoteServerResult> check(boolean scheduleRetry);

    /** Stops using the connections without closing them. */
    void deactivate();

    /** Closes the connections. */
    void closeConnections();

    /** @param closedClient a closed session */
    void sessionClosed(InternalClient closedClient);
}
