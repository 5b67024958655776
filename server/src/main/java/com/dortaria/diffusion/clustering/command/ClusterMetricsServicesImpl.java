/*
 * Serves metrics requests on a cluster member. A request for this server, or one made before the
 * peer connection manager has been set, is answered locally by the superclass. Any other request
 * is sent over the connection to the peer whose server name matches. The manager arrives through
 * setClusterPeerConnectionManager after construction, so fetchMetrics must work without it. A
 * request naming a server with no connected peer completes exceptionally with a cluster routing
 * error.
 */
package com.dortaria.diffusion.clustering.command;

import com.dortaria.diffusion.api.config.ServerConfig;
import com.dortaria.diffusion.client.callbacks.ErrorReason;
import com.dortaria.diffusion.clustering.peers.ClusterPeerConnectionManager;
import com.dortaria.diffusion.clustering.peers.NeedsClusterPeerConnectionManager;
import com.dortaria.diffusion.command.ErrorReasonException;
import com.dortaria.diffusion.command.services.definition.CommonServices;
import com.dortaria.diffusion.statistics.MeasuredEntityClassMetrics;
import com.dortaria.diffusion.statistics.MeasuredEntityClassMetricsRequest;
import com.dortaria.diffusion.statistics.metrics.MetricsServicesImpl;
import com.dortaria.diffusion.statistics.metrics.service.MeasuredEntityClassMetricsCollator;

import java.util.concurrent.CompletableFuture;

import net.jcip.annotations.ThreadSafe;

/**
 * {@link com.dortaria.diffusion.statistics.metrics.MetricsServices} of a
 * cluster member: a request for another member is forwarded to it.
 */
@ThreadSafe
public final class ClusterMetricsServicesImpl
        extends MetricsServicesImpl
        implements NeedsClusterPeerConnectionManager {

    /**
     * Volatile because the setter and fetchMetrics may run on different threads; it is null until
     * the manager is supplied.
     */
    private volatile ClusterPeerConnectionManager clusterPeerConnectionManager;

    /**
     * Constructor.
     *
     * @param collator the source of the local metrics
     * @param serverConfig the server configuration
     */
    public ClusterMetricsServicesImpl(MeasuredEntityClassMetricsCollator collator, ServerConfig serverConfig) {
        super(collator, serverConfig);
    }

    @Override
    public void setClusterPeerConnectionManager(ClusterPeerConnectionManager clusterPeerConnectionManager) {
        this.clusterPeerConnectionManager = clusterPeerConnectionManager;
    }

    @Override
    public CompletableFuture<MeasuredEntityClassMetrics> fetchMetrics(
        Object session,
        MeasuredEntityClassMetricsRequest request) {
        // Reads the volatile field once, so the null check and the forwarding below see the same
        // manager.
        final ClusterPeerConnectionManager peers = clusterPeerConnectionManager;
        if (isForThisServer(request) || peers == null) {
            return super.fetchMetrics(session, request);
        }
        // Picks any connected peer whose server name equals the request's, then sends the
        // unchanged request through that peer's GET_MEASURED_ENTITY_CLASS_METRICS service and
        // returns the peer's future.
        return peers.getPeerConnections()
            .stream()
            .filter(p -> p.getPeerClusterMember().getServerName().equals(request.getServerName()))
            .findAny()
            .map(peer -> peer.getServiceLocator()
                .<MeasuredEntityClassMetricsRequest, MeasuredEntityClassMetrics>obtainService(
                    CommonServices.GET_MEASURED_ENTITY_CLASS_METRICS)
                .sendCommand(request))
            .orElseGet(() -> CompletableFuture.failedFuture(
                new ErrorReasonException(ErrorReason.CLUSTER_ROUTING)));
    }
}
