/*
 * Keeps the gateway client session registry in step with the cluster. Before the superclass
 * validates a client, checks for a registered client or registers a session, resolve drops each
 * session recorded for that client key that the cluster session-to-server mapping no longer places
 * on any server. The superclass therefore always works on pruned state. The class is marked not
 * thread safe, so callers must serialise access to it.
 */
package com.dortaria.diffusion.gateway;

import com.dortaria.diffusion.client.session.SessionId;
import com.dortaria.diffusion.clients.impl.ClusterSessionToServerMapping;
import com.dortaria.diffusion.command.commands.gateway.GatewayClientKey;
import com.dortaria.diffusion.session.impl.InternalSessionId;

import java.util.List;

import net.jcip.annotations.NotThreadSafe;

/**
 * Session-aware implementation of {@link GatewayClientSessions}.
 *
 */
@NotThreadSafe
final class ReplicationGatewayClientSessionsImpl extends GatewayClientSessionsImpl {

    /**
     * Decides whether a recorded session still exists anywhere in the cluster; a null server for a
     * session means it does not.
     */
    private final ClusterSessionToServerMapping theClusterSessionToServerMapping;

    /**
     * Constructor.
     *
     * @param clusterSessionToServerMapping cluster session to server mapping
     */
    ReplicationGatewayClientSessionsImpl(ClusterSessionToServerMapping clusterSessionToServerMapping) {
        theClusterSessionToServerMapping = clusterSessionToServerMapping;
    }

    @Override
    public Gateway.GatewayValidationResponse validateClient(
            SessionId sessionId,
            GatewayClientKey clientKey,
            Gateway.ConfigurationMode configurationMode,
            byte[] hash) {

        // Pruning runs before the superclass check, so validation never counts a session the
        // cluster has lost.
        resolve(clientKey);

        return super.validateClient(
                sessionId,
                clientKey,
                configurationMode,
                hash);
    }

    @Override
    public boolean hasRegisteredClient(GatewayClientKey clientKey) {
        resolve(clientKey);

        return super.hasRegisteredClient(clientKey);
    }

    @Override
    public void registerClient(
            GatewayClientKey clientKey,
            InternalSessionId sessionId) {

        resolve(clientKey);

        super.registerClient(
                clientKey,
                sessionId);
    }

    /**
     * Does nothing when no details are held for the key, so an unknown client passes straight to
     * the superclass unchanged.
     */
    private void resolve(GatewayClientKey clientKey) {
        GatewayClientDetails details = getClientDetails(clientKey);

        if (details != null) {
            // Challenge the existence of all sessions we believe to be
            // registered
            List<SessionId> sessionIds = details.getSessions();
            sessionIds.forEach(sessionId -> {
                String server = theClusterSessionToServerMapping.get(sessionId);
                // The && short-circuit means removeSession runs only for sessions with no server.
                // The client's details are removed only when that call returns true.
                if (server == null && details.removeSession(sessionId)) {
                    // Session is now gone, remove client
                    removeClientDetails(clientKey);
                }
            });
        }
    }

}
