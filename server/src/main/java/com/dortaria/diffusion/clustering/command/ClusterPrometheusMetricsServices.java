/*
 * Answers metrics requests for this server, a named peer or the whole cluster. fetchMetrics
 * rewrites each request as a current-server request with no server name, so a receiving peer
 * answers for itself alone. Requests for the current server, or naming this server, are served
 * locally; a request naming another server goes to the first peer found with that name. Any other
 * request fans out to every peer plus this server, and the per-server results are merged into one
 * map. The peer connection manager is injected through the setter after construction and must be
 * set before any request that is not local.
 */
package com.dortaria.diffusion.clustering.command;

import com.dortaria.diffusion.api.config.ServerConfig;
import com.dortaria.diffusion.client.callbacks.ErrorReason;
import com.dortaria.diffusion.clustering.peers.ClusterPeerConnection;
import com.dortaria.diffusion.clustering.peers.ClusterPeerConnectionManager;
import com.dortaria.diffusion.clustering.peers.NeedsClusterPeerConnectionManager;
import com.dortaria.diffusion.command.services.definition.CommonServices;
import com.dortaria.diffusion.service.PrometheusMetricsServicesImpl;
import com.dortaria.diffusion.statistics.MetricSampleCollectionList;
import com.dortaria.diffusion.statistics.MetricsResultImpl;
import com.dortaria.diffusion.statistics.SerializableMetricsRequest;

import io.prometheus.metrics.model.registry.PrometheusRegistry;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.jcip.annotations.ThreadSafe;

/**
 * Distributed implementation of metric sample collection containers that
 * processes metrics commands to collate responses from connected peers.
 *
 */
@ThreadSafe
public final class ClusterPrometheusMetricsServices
        extends PrometheusMetricsServicesImpl
        implements NeedsClusterPeerConnectionManager {

    /**
     * Volatile because the setter and fetchMetrics may run on different threads; it stays null
     * until the setter runs, and non-local requests dereference it.
     */
    private volatile ClusterPeerConnectionManager clusterPeerConnectionManager;

    @Override
    public void setClusterPeerConnectionManager(
            final ClusterPeerConnectionManager clusterPeerConnectionManager) {

        this.clusterPeerConnectionManager = clusterPeerConnectionManager;
    }

    /**
     * Constructor.
     *
     * @param registry The Prometheus Registry to delegate to
     * @param serverConfig A Diffusion server configuration
     */
    public ClusterPrometheusMetricsServices(
        final PrometheusRegistry registry,
        final ServerConfig serverConfig) {

        super(registry, serverConfig);
    }

    @Override
    public CompletableFuture<MetricsResultImpl> fetchMetrics(final SerializableMetricsRequest request) {
        // Forwarded as CURRENT_SERVER with a null server, so a peer serves it from its own metrics
        // and never forwards it again; the filters and pattern filter are kept.
        final SerializableMetricsRequest localRequest = new SerializableMetricsRequest(
                request.getFilters(),
                request.getPatternFilter(),
                null,
                SerializableMetricsRequest.RequestType.CURRENT_SERVER
        );

        if (isForCurrentServer(request)) {
            return super.fetchMetrics(localRequest);
        }
        else if (request.requestType() == SerializableMetricsRequest.RequestType.NAMED_SERVER) {
            // Metrics for a named peer; a routing error if no peer has that name
            return clusterPeerConnectionManager.getPeerConnections()
                    .stream()
                    .filter(p -> p.getPeerClusterMember().getServerName().equals(request.getServer()))
                    .findAny()
                    .map(peer -> fetchMetricsFromPeer(localRequest, peer))
                    .orElse(error(ErrorReason.CLUSTER_ROUTING));
        }
        else {
            // all servers, even self
            final List<CompletableFuture<MetricsResultImpl>> allMetricFutures =
                    Stream.concat(
                            clusterPeerConnectionManager
                                    .getPeerConnections()
                                    .stream()
                                    .map(peerConnection -> fetchMetricsFromPeer(localRequest, peerConnection)),
                            Stream.of(super.fetchMetrics(localRequest)))
                            .collect(Collectors.toList());


            // The combined future fails if any peer or local fetch fails, in which case
            // assembleResult does not run; otherwise each join in assembleResult returns without
            // blocking.
            return CompletableFuture
                    .allOf(allMetricFutures.toArray(new CompletableFuture[0]))
                    .thenApply(v -> assembleResult(allMetricFutures));
        }
    }

    @Override
    public boolean isClusteredService() {
        return true;
    }

    /**
     * Whether the request targets this server, either as the current server
     * or by this server's name, so that it is handled locally rather than
     * forwarded to the cluster.
     *
     * @param request the request
     * @return does this request target this instance?
     */
    private boolean isForCurrentServer(final SerializableMetricsRequest request) {
        // A NAMED_SERVER request whose name equals this server's name is treated exactly like
        // CURRENT_SERVER.
        return (request.requestType() == SerializableMetricsRequest.RequestType.CURRENT_SERVER) ||
                (request.requestType() == SerializableMetricsRequest.RequestType.NAMED_SERVER &&
                        request.getServer().equals(serverName()));
    }


    /**
     * Each result is expected to hold one server's samples, and only its first entry is taken.
     * Entries are keyed by server name, so with peers A and B plus local C the map holds three
     * entries; a repeated name keeps the last one put.
     */
    private static MetricsResultImpl assembleResult(final List<CompletableFuture<MetricsResultImpl>> futuresList) {
        final Map<String, MetricSampleCollectionList> metrics = new HashMap<>();

        for (CompletableFuture<MetricsResultImpl> resultFuture : futuresList) {
            final MetricsResultImpl result = resultFuture.join();
            assert(result.getServerNames().size() == 1);
            final var entry = result.samplesByServer().entrySet().iterator().next();
            metrics.put(entry.getKey(), entry.getValue());
        }

        return new MetricsResultImpl(metrics);
    }

    /**
     * Sends the request through the peer's GET_METRICS service; the future completes with that
     * peer's single-server result.
     */
    private static CompletableFuture<MetricsResultImpl> fetchMetricsFromPeer(
            final SerializableMetricsRequest peerRequest, final ClusterPeerConnection peerConnection) {

        return peerConnection
                .getServiceLocator()
                .<SerializableMetricsRequest, MetricsResultImpl>obtainService(CommonServices.GET_METRICS)
                .sendCommand(peerRequest);
    }
}
