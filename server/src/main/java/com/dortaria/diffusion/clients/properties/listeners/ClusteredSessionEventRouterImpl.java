/*
 * Holds a map from peer server name to registration, creating an entry on the first connection
 * from a server and reusing it when that server reconnects. Every peer event is synchronized on
 * the router, so events apply one at a time. Close marks the router closed, empties the map under
 * the lock and deregisters outside it. After close, new peer connections are ignored.
 */
package com.dortaria.diffusion.clients.properties.listeners;

import com.dortaria.diffusion.clustering.peers.ControllableClusterPeerConnection;
import com.dortaria.diffusion.session.impl.InternalSessionId;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

/**
 * Keeps one {@link ClusteredSessionEventRegistration} per peer server for a
 * cluster-aware listener.
 */
@ThreadSafe
final class ClusteredSessionEventRouterImpl implements ClusteredSessionEventRouter {

    private final SessionEventDispatcher dispatcher;
    private final ReplicationSessionEventServices services;

    /**
     * Keyed by server name, not by connection, so a reconnecting peer reuses its existing
     * registration.
     */
    @GuardedBy("this")
    private final Map<String, ClusteredSessionEventRegistration> registrations = new HashMap<>();

    /**
     * Set only by close, and it stops onPeerConnected from creating or registering anything
     * afterwards.
     */
    @GuardedBy("this")
    private boolean closed;

    /**
     * Constructor.
     *
     * @param dispatcher the dispatcher of the listener
     * @param services the services used to register with peers
     */
    ClusteredSessionEventRouterImpl(SessionEventDispatcher dispatcher, ReplicationSessionEventServices services) {
        this.dispatcher = dispatcher;
        this.services = services;
    }

    @Override
    public synchronized void start(List<ControllableClusterPeerConnection> connections) {
        // Each connection goes through onPeerConnected while this call already holds the reentrant
        // monitor, so no other peer event runs between them.
        connections.forEach(this::onPeerConnected);
    }

    @Override
    public synchronized void onPeerConnected(ControllableClusterPeerConnection connection) {
        if (closed) {
            return;
        }
        final String serverName = connection.getPeerClusterMember().getServerName();
        // A registration is created only for a server not yet in the map, and either way it is
        // registered with this connection.
        registrations
            .computeIfAbsent(
                serverName,
                name -> new ClusteredSessionEventRegistrationImpl(name, this, dispatcher, services))
            .register(connection);
    }

    @Override
    public synchronized void onPeerDisconnected(ControllableClusterPeerConnection connection, Throwable cause) {
        // A disconnect from a server with no registration is ignored, for example after close or
        // removeRegistration has dropped it.
        final ClusteredSessionEventRegistration registration =
            registrations.get(connection.getPeerClusterMember().getServerName());
        if (registration != null) {
            registration.onPeerDisconnected(cause);
        }
    }

    @Override
    public synchronized void onSessionFailedOver(String serverName, InternalSessionId sessionId) {
        for (ClusteredSessionEventRegistration registration : registrations.values()) {
            // The server the session failed over to is skipped, and each other registration is
            // told.
            if (!registration.getServerName().equals(serverName)) {
                registration.onSessionFailedOver(sessionId);
            }
        }
    }

    @Override
    public synchronized void removeRegistration(String serverName) {
        // Later disconnects and failovers for that server are ignored until it connects again and
        // gets a new registration.
        registrations.remove(serverName);
    }

    @Override
    public void close() {
        final List<ClusteredSessionEventRegistration> toClose;
        // The registrations are copied and the map cleared under the lock, and deregister then
        // runs outside the monitor.
        synchronized (this) {
            closed = true;
            toClose = new ArrayList<>(registrations.values());
            registrations.clear();
        }
        toClose.forEach(ClusteredSessionEventRegistration::deregister);
    }

    @Override
    public String toString() {
        return "ClusteredSessionEventRouter[" + dispatcher.getListenerKey() + "]";
    }
}
