package com.dortaria.diffusion.gateway;

import com.dortaria.diffusion.client.session.SessionId;
import com.dortaria.diffusion.clients.impl.ClusterSessionToServerMapping;
import com.dortaria.diffusion.command.commands.gateway.GatewayClientKey;
import com.dortaria.diffusion.session.impl.InternalSessionId;
import com.dortaria.diffusion.utils.tuple.Pair;

import java.util.List;
import java.util.concurrent.CompletionStage;

import net.jcip.annotations.NotThreadSafe;

/**
 * The implementation of {@link GatewayClientSessions} that accounts for
 * clustering when resolving the state in a replication delta.
 *
 */
@NotThreadSafe
final class ReplicationGatewayClientSessionsImpl
    extends GatewayClientSessionsImpl {

    private final ClusterSessionToServerMapping theClusterSessionToServerMapping;

    /**
     * Constructor.
     *
     * @param clusterSessionToServerMapping
     *            to determine the server for the client session
     */
    ReplicationGatewayClientSessionsImpl(
        ClusterSessionToServerMapping clusterSessionToServerMapping) {
        theClusterSessionToServerMapping = clusterSessionToServerMapping;
    }

    @Override
    public Gateway.GatewayValidationResponse validateClient(
        SessionId sessionId,
        GatewayClientKey gatewayClientKey,
        Gateway.ConfigurationMode configurationMode,
        byte[] hash) {

        // Resolve state.
        resolve(gatewayClientKey);

        // Resolving first means the superclass only sees sessions still mapped to a cluster
        // server.
        return super.validateClient(sessionId, gatewayClientKey, configurationMode, hash);
    }

    @Override
    public boolean hasRegisteredClient(GatewayClientKey gatewayClientKey) {
        // Resolve state.
        resolve(gatewayClientKey);

        return super.hasRegisteredClient(gatewayClientKey);
    }

    @Override
    public void registerClient(
        GatewayClientKey gatewayClientKey,
        InternalSessionId sessionId) {

        // Resolve state.
        resolve(gatewayClientKey);

        super.registerClient(gatewayClientKey, sessionId);
    }

    /**
     * If the delta state for the client is active on the server resolve the
     * session and remove it from the client details if no longer active on the
     * cluster node; remove the client details if there are no more sessions
     * associated with the details.
     *
     * @param gatewayClientKey The gateway client key for the delta.
     */
    private void resolve(GatewayClientKey gatewayClientKey) {
        GatewayClientDetails active = getClientDetails(gatewayClientKey);
        // Without details for the key there is nothing to resolve.
        if (active != null) {
            // Get a list of sessions and clusterServerIDs contained in the
            // delta that are active on the server.
            List<Pair<SessionId, CompletionStage<String>>> mapping =
                active.getSessions().stream()
                    .map(sessionId ->
                        Pair.of(
                            sessionId,
                            theClusterSessionToServerMapping.get(sessionId)))
                    .toList();
            // For any that are not longer valid associated with the
            // clusterServerID remove them from the delta.
            mapping.forEach(pair -> {
                // join() blocks the calling thread until the server lookup for this session
                // completes. A null server id marks a session no longer active on any cluster
                // node.
                String serverId = pair.getSecond().toCompletableFuture().join();
                if (serverId == null) {
                    // A true result from removeSession drops the whole details entry for the key,
                    // so the superclass then treats the key as having no details.
                    if (active.removeSession(pair.getFirst())) {
                        removeClientDetails(gatewayClientKey);
                    }
                }
            });
        }
    }
}
