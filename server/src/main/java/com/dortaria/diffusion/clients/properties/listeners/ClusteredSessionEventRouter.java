package com.dortaria.diffusion.clients.properties.listeners;

import com.dortaria.diffusion.clustering.peers.ControllableClusterPeerConnection;
import com.dortaria.diffusion.session.impl.InternalSessionId;

import java.util.List;

/**
 * Routes the session events of the other servers of a cluster to one
 * cluster-aware listener, through one registration per peer server.
 */
public interface ClusteredSessionEventRouter {

    /**
     * Creates a router for a dispatcher.
     */
    @FunctionalInterface
    interface Factory {

        /**
         * @param dispatcher the dispatcher of the listener
         * @return the router
         */
        ClusteredSessionEventRouter create(SessionEventDispatcher dispatcher);
    }

    /**
     * Registers the listener with the peers connected now.
     *
     * @param connections the peer connections
     */
    void start(List<ControllableClusterPeerConnection> connections);

    /**
     * Registers the listener with a peer that has connected.
     *
     * @param connection the peer connection
     */
    void onPeerConnected(ControllableClusterPeerConnection connection);

    /**
     * Tells the registration with a peer that the peer has gone.
     *
     * @param connection the peer connection
     * @param cause why the peer went
     */
    void onPeerDisconnected(ControllableClusterPeerConnection connection, Throwable cause);

    /**
     * Tells the registrations with the other peers that a session has failed
     * over to a server.
     *
     * @param serverName the server the session failed over to
     * @param sessionId the session
     */
    void onSessionFailedOver(String serverName, InternalSessionId sessionId);

    /**
     * Forgets the registration with a server.
     *
     * @param serverName the server
     */
    void removeRegistration(String serverName);

    /**
     * Deregisters the listener from every peer.
     */
    void close();
}
