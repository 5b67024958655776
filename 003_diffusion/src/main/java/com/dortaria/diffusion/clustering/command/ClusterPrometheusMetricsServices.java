package com.dortaria.diffusion.clustering.command;

import com.dortaria.diffusion.api.config.ServerConfig;
import com.dortaria.diffusion.client.callbacks.ErrorReason;
import com.dortaria.diffusion.clustering.peers.ClusterPeerConnection;
import com.dortaria.diffusion.clustering.peers.ClusterPeerConnectionManager;
import com.dortaria.diffusion.clustering.peers.NeedsClusterPeerConnectionManager;
import com.dortaria.diffusion.command.services.definition.CommonServices;
import com.dortaria.diffusion.java7.Streams;
import com.dortaria.diffusion.service.PrometheusMetricsServicesImpl;
import com.dortaria.diffusion.statistics.MetricSampleCollectionList;
import com.dortaria.diffusion.statistics.MetricsResultImpl;
import com.dortaria.diffusion.statistics.SerializableMetricsRequest;

import io.prometheus.client.CollectorRegistry;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.jcip.annotations.ThreadSafe;

/**
 * Variant of {@link PrometheusMetricsServicesImpl} that also gathers metrics
 * from the peers of this server in the cluster.
 */
@ThreadSafe
public final class ClusterPrometheusMetricsServices
    extends PrometheusMetricsServicesImpl
    implements NeedsClusterPeerConnectionManager {

    /**
     * The ClusterPeerConnectionManager - we use this to find the peer
     * connections from which metrics are fetched.
     */
    private volatile ClusterPeerConnectionManager clusterPeerConnectionManager;

    /**
     * Injected after construction. The field is volatile so request threads see the value written
     * by the thread that sets it. It must be set before any request that is not for this server.
     */
    @Override
    public void setClusterPeerConnectionManager(
        ClusterPeerConnectionManager clusterPeerConnectionManager) {
      this.clusterPeerConnectionManager = clusterPeerConnectionManager;
    }

    /**
     * Constructor.
     *
     * @param serverConfig used server config
     * @param collectorRegistry to collect metrics from
     */
    public ClusterPrometheusMetricsServices(
        CollectorRegistry collectorRegistry,
        ServerConfig serverConfig) {
      super(collectorRegistry, serverConfig);
    }

    /**
     * The aim here is to generate metrics for the request server(s),
     * gather them, and assemble them into a single result.
     *
     * <p/>
     * We process in the following manner:
     * <ul>
     *   <li>If the request is for this server, return the local metrics
     *   <li>If the request names a peer, fetch the metrics from that peer
     *   <li>Otherwise request the metrics of this server and of all peers
     *   and collect them together into a single result
     * </ul>
     */
    @Override
    public CompletableFuture<MetricsResultImpl> fetchMetrics(
        SerializableMetricsRequest request) {

      // Every request sent on, to peers or to super, is rewritten as CURRENT_SERVER with no server
      // name. Each answer then covers a single server, which assembleResult relies on.
      SerializableMetricsRequest localRequest =
          new SerializableMetricsRequest(
              request.getFilters(),
              request.getPatternFilter(),
              null,
              SerializableMetricsRequest.RequestType.CURRENT_SERVER);

      if (isForCurrentServer(request)) {
        return super.fetchMetrics(localRequest);
      }

      if (request.requestType() == SerializableMetricsRequest.RequestType.NAMED_SERVER) {
        // Only the first peer found with the requested name is asked. If no peer has that name,
        // the returned future fails with CLUSTER_ROUTING.
        return clusterPeerConnectionManager.getPeerConnections()
            .stream()
            .filter(p -> p.getPeerClusterMember()
                .getServerName()
                .equals(request.getServer()))
            .findAny()
            .map(peer -> fetchMetricsFromPeer(localRequest, peer))
            .orElse(error(ErrorReason.CLUSTER_ROUTING));
      }
      else {
        // The local future is added after the peer futures. With no peers, the list holds only the
        // local result.
        List<CompletableFuture<MetricsResultImpl>> allMetricFutures =
            Streams.concat(
                clusterPeerConnectionManager.getPeerConnections()
                    .stream()
                    .map(
                        peerConnection ->
                            fetchMetricsFromPeer(localRequest, peerConnection)),
                Stream.of(super.fetchMetrics(localRequest))
            ).collect(Collectors.toList());
        // allOf fails if any one future fails, so a single failing peer fails the whole result and
        // assembleResult is not run.
        return CompletableFuture.allOf(allMetricFutures.toArray(new CompletableFuture[0]))
            .thenApply(v -> assembleResult(allMetricFutures));
      }
    }

    private boolean isForCurrentServer(
        SerializableMetricsRequest request) {
      // A NAMED_SERVER request that names this server is answered locally. For NAMED_SERVER
      // requests getServer() must be non-null, or equals throws.
      return
          request.requestType()
              == SerializableMetricsRequest.RequestType.CURRENT_SERVER
          ||
          (request.requestType()
              == SerializableMetricsRequest.RequestType.NAMED_SERVER
              && request.getServer().equals(serverName()));
    }

    /**
     * Assemble the completed futures into the one result.
     * @param futuresList results from all peers.
     * @return assembled result
     */
    private static MetricsResultImpl assembleResult(
        List<CompletableFuture<MetricsResultImpl>> futuresList) {
      Map<String, MetricSampleCollectionList> metrics = new HashMap<>();
      for (CompletableFuture<MetricsResultImpl> resultFuture : futuresList) {
        // join does not block here, because allOf has already completed every future.
        MetricsResultImpl result = resultFuture.join();
        // Each result holds exactly one server entry and only that first entry is read. A server
        // name seen twice keeps the later result.
        assert result.getServerNames().size() == 1;
        Map.Entry<String, MetricSampleCollectionList> entry =
            result.samplesByServer().entrySet().iterator().next();
        metrics.put(entry.getKey(), entry.getValue());
      }
      return new MetricsResultImpl(metrics);
    }

    /**
     * Given a request, ask for metrics from the specified
     * {@link ClusterPeerConnection}.
     * @param peerRequest request object
     * @param peerConnection peer connection
     * @return completable future
     */
    private static CompletableFuture<MetricsResultImpl> fetchMetricsFromPeer(
        SerializableMetricsRequest peerRequest,
        ClusterPeerConnection peerConnection) {

      return peerConnection.getServiceLocator()
          .obtainService(CommonServices.GET_METRICS)
          .sendCommand(peerRequest);
    }
}
