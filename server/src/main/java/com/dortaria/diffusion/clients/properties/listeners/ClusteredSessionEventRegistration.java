package com.dortaria.diffusion.clients.properties.listeners;

import com.dortaria.diffusion.clustering.peers.ControllableClusterPeerConnection;
import com.dortaria.diffusion.command.commands.control.client.SessionPropertiesEventBatch;
import com.dortaria.diffusion.session.impl.InternalSessionId;

/**
 * A registration with a cluster peer through which batches of session
 * properties events are received.
 */
interface ClusteredSessionEventRegistration {

    /**
     * Creates instances of {@link ClusteredSessionEventRegistration}.
     */
    @SuppressWarnings("javadoc")
    interface Factory {

        /**
         * Creates a registration for the named server. That registration passes the events it
         * receives on to eventTarget.
         */
        ClusteredSessionEventRegistration create(
            String serverName,
            ClusteredSessionEventRouter eventTarget);
    }

    /**
     * Returns the associated server name.
     *
     * @return the server name
     */
    String getServerName();

    /**
     * Register for session property events.
     *
     * @param connection
     *            the peer connection to register with.
     */
    void register(ControllableClusterPeerConnection connection);

    /**
     * Notifies the registration that the peer has disconnected.
     *
     * @param failoverCause
     *            the cause of the disconnection.
     */
    void onPeerDisconnected(Throwable failoverCause);

    /**
     * Notifies the registration that a session has failed over.
     *
     * @param peerSessionId
     *            the session id.
     * @return the result of handling the failover.
     */
    boolean onSessionFailedOver(InternalSessionId peerSessionId);

    /**
     * Deregisters this registration.
     */
    void deregister();

    /**
     * Handles a batch of session properties events.
     *
     * @param batch
     *            the batch of events.
     */
    void onEvents(
        SessionPropertiesEventBatch batch);

    /**
     * @return current state.
     */
    State getState();

    /**
     * These are the states reported by getState, from a pending registration through to active,
     * failed or closed.
     */
    @SuppressWarnings("javadoc")
    enum State {

        PENDING,
        ACTIVE,
        FAILED,
        CLOSED;
    }
}
