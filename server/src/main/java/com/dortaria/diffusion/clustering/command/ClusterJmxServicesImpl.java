/*
 * Answers a JMX fetch with this server's values merged with those of each connected peer. Each
 * peer is asked through its service locator. Until the peer connection manager is set, only local
 * values are returned. A peer that fails adds a COMMUNICATION_FAILURE entry under its server name
 * and does not fail the whole fetch.
 */
package com.dortaria.diffusion.clustering.command;

import com.dortaria.diffusion.api.config.ServerConfig;
import com.dortaria.diffusion.client.callbacks.ErrorReason;
import com.dortaria.diffusion.clustering.peers.ClusterPeerConnection;
import com.dortaria.diffusion.clustering.peers.ClusterPeerConnectionManager;
import com.dortaria.diffusion.clustering.peers.NeedsClusterPeerConnectionManager;
import com.dortaria.diffusion.command.commands.management.JmxFetchRequest;
import com.dortaria.diffusion.command.commands.management.JmxFetchResponse;
import com.dortaria.diffusion.command.services.definition.CommonServices;
import com.dortaria.diffusion.management.jmx.JmxServicesImpl;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.jcip.annotations.ThreadSafe;

/**
 * {@link com.dortaria.diffusion.management.jmx.JmxServices} of a cluster
 * member: the MBean values of every member, by server name. A peer that
 * cannot answer is reported with
 * {@link ErrorReason#COMMUNICATION_FAILURE}.
 */
@ThreadSafe
public final class ClusterJmxServicesImpl extends JmxServicesImpl implements NeedsClusterPeerConnectionManager {

    /**
     * Volatile because it is set after construction and read by fetching threads; it stays null
     * until set.
     */
    private volatile ClusterPeerConnectionManager clusterPeerConnectionManager;

    /**
     * Constructor.
     *
     * @param serverConfig the server configuration
     */
    public ClusterJmxServicesImpl(ServerConfig serverConfig) {
        super(serverConfig);
    }

    @Override
    public void setClusterPeerConnectionManager(ClusterPeerConnectionManager clusterPeerConnectionManager) {
        this.clusterPeerConnectionManager = clusterPeerConnectionManager;
    }

    @Override
    public CompletableFuture<JmxFetchResponse> fetchJmxValues(Object session, JmxFetchRequest command) {
        final CompletableFuture<JmxFetchResponse> local = super.fetchJmxValues(session, command);
        // Read once into a local so that the null check and the loop see the same manager.
        final ClusterPeerConnectionManager peers = clusterPeerConnectionManager;
        if (peers == null) {
            return local;
        }
        final List<CompletableFuture<JmxFetchResponse>> all = new ArrayList<>();
        all.add(local);
        for (ClusterPeerConnection peer : peers.getPeerConnections()) {
            all.add(fetchFromPeer(peer, command));
        }
        // allOf waits for every part; each peer future recovers from its own errors, so a failure
        // of the local fetch can still fail the merged result.
        return CompletableFuture.allOf(all.toArray(new CompletableFuture<?>[0])).thenApply(ignored -> {
            final JmxFetchResponse merged = new JmxFetchResponse();
            for (CompletableFuture<JmxFetchResponse> part : all) {
                // join does not block here, since allOf has already completed every part.
                final JmxFetchResponse response = part.join();
                response.getValues().forEach(merged::put);
                response.getErrors().forEach(merged::put);
            }
            return merged;
        });
    }

    private static CompletableFuture<JmxFetchResponse> fetchFromPeer(
        ClusterPeerConnection peer,
        JmxFetchRequest command) {
        final String serverName = peer.getPeerClusterMember().getServerName();
        return peer.getServiceLocator()
            .<JmxFetchRequest, JmxFetchResponse>obtainService(CommonServices.FETCH_JMX_VALUES)
            .sendCommand(command)
            .exceptionally(e -> {
                final JmxFetchResponse failed = new JmxFetchResponse();
                // The failed response carries only this error, so the merged result shows the
                // peer's server name with no values.
                failed.put(serverName, ErrorReason.COMMUNICATION_FAILURE);
                return failed;
            });
    }
}
