/*
 * Forwards control-client operations for sessions held on other cluster servers. Single-session
 * operations go through invokeSessionService, which resolves the owning server from
 * clusterSessionToServerMapping, finds the peer connection and sends the command there. An unknown
 * server or a missing connection gives a failed stage with NoSuchSessionException. Filter and
 * session-fetch operations fan out to every peer connection and combine the results, skipping
 * peers that failed or reported errors. The peer connection manager is injected after construction
 * and must be set before any call.
 */
package com.dortaria.diffusion.clustering.command;

import com.dortaria.diffusion.client.features.NoSuchSessionException;
import com.dortaria.diffusion.client.session.SessionId;
import com.dortaria.diffusion.clients.impl.ClusterSessionToServerMapping;
import com.dortaria.diffusion.clients.services.clustering.ControlClientClusteringStrategies;
import com.dortaria.diffusion.clustering.peers.ClusterPeerConnection;
import com.dortaria.diffusion.clustering.peers.ClusterPeerConnectionManager;
import com.dortaria.diffusion.clustering.peers.NeedsClusterPeerConnectionManager;
import com.dortaria.diffusion.command.commands.control.client.AbstractSessionIdRequest;
import com.dortaria.diffusion.command.commands.control.client.CountOrParserErrors;
import com.dortaria.diffusion.command.commands.control.client.GetSessionPropertiesRequest;
import com.dortaria.diffusion.command.commands.control.client.GetSessionPropertiesResult;
import com.dortaria.diffusion.command.commands.control.client.SetSessionPropertiesRequest;
import com.dortaria.diffusion.command.commands.control.client.SetSessionPropertiesResult;
import com.dortaria.diffusion.command.commands.control.client.SubscriptionRequest;
import com.dortaria.diffusion.command.commands.control.client.UnsubscribeAllControlRequest;
import com.dortaria.diffusion.command.commands.control.topics.GetSelectorsRequest;
import com.dortaria.diffusion.command.commands.control.topics.GetSelectorsResult;
import com.dortaria.diffusion.command.commands.sessionfetch.SessionFetchQuery;
import com.dortaria.diffusion.command.commands.sessionfetch.SessionFetchQueryResult;
import com.dortaria.diffusion.command.services.ServiceDefinition;
import com.dortaria.diffusion.command.services.definition.CommonServices;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import net.jcip.annotations.ThreadSafe;

/**
 * An implementation of {@link ControlClientClusteringStrategies}.
 *
 */
@ThreadSafe
public final class ControlClientClusteringStrategiesImpl implements ControlClientClusteringStrategies,
    NeedsClusterPeerConnectionManager {

    /**
     * A single pre-failed future shared by every not-found result; it holds no value, so
     * sessionNotFound can cast it to any result type.
     */
    private static final CompletableFuture<Void> SESSION_NOT_FOUND_FUTURE =
        CompletableFuture.failedFuture(new NoSuchSessionException("No such session."));

    private final ClusterSessionToServerMapping clusterSessionToServerMapping;

    /**
     * Volatile because it is assigned after construction and read on request threads.
     */
    private volatile ClusterPeerConnectionManager clusterPeerConnectionManager;

    /**
     * Constructor.
     *
     * @param clusterSessionToServerMapping {@link ClusterSessionToServerMapping}
     */
    public ControlClientClusteringStrategiesImpl(
        ClusterSessionToServerMapping clusterSessionToServerMapping) {

        this.clusterSessionToServerMapping = clusterSessionToServerMapping;
    }

    @Override
    public void setClusterPeerConnectionManager(
        ClusterPeerConnectionManager clusterPeerConnectionManager) {

        this.clusterPeerConnectionManager = clusterPeerConnectionManager;
    }

    @Override
    public <C extends AbstractSessionIdRequest> CompletionStage<Void> invokeOnPeer(
        ServiceDefinition<C, Void> service,
        C command) {

        return invokeSessionService(service, command.getSessionId(), command);
    }

    @Override
    public CompletionStage<Void> invokeSubscribeById(SubscriptionRequest request) {
        return invokeSessionService(
            CommonServices.SUBSCRIBE_CONTROL,
            request.getSessionId(),
            request);
    }

    @Override
    public CompletionStage<Void> invokeUnsubscribeById(SubscriptionRequest request) {
        return invokeSessionService(
            CommonServices.UNSUBSCRIBE_CONTROL,
            request.getSessionId(),
            request);
    }

    @Override
    public CompletionStage<Void> invokeUnsubscribeAllById(UnsubscribeAllControlRequest request) {
        return invokeSessionService(
            CommonServices.UNSUBSCRIBE_ALL_CONTROL,
            request.getSessionId(),
            request);
    }

    @Override
    public CompletionStage<GetSelectorsResult> invokeGetTopicSelections(GetSelectorsRequest request) {
        return invokeSessionService(
            CommonServices.GET_SELECTORS,
            request.getSessionId(),
            request);
    }

    @Override
    public CompletionStage<GetSessionPropertiesResult> invokeOnPeer(GetSessionPropertiesRequest command) {
        // Any failure, including an unknown session or an unreachable peer, is turned into the
        // NO_SUCH_SESSION result. The set-properties variant below lets failures propagate
        // instead.
        return invokeSessionService(
            CommonServices.GET_SESSION_PROPERTIES,
            command.getSessionId(),
            command
        ).exceptionally(x -> GetSessionPropertiesResult.NO_SUCH_SESSION);
    }

    @Override
    public CompletionStage<SetSessionPropertiesResult> invokeOnPeer(SetSessionPropertiesRequest command) {
        return invokeSessionService(
            CommonServices.SET_SESSION_PROPERTIES,
            command.getSessionId(),
            command
        );
    }

    @Override
    public <C> CompletableFuture<Integer> invokeSessionFilterService(
        ServiceDefinition<C, CountOrParserErrors> service,
        C command) {

        // One command is sent to each peer connection; this server's own matches are not counted
        // here.
        List<CompletableFuture<CountOrParserErrors>> results = clusterPeerConnectionManager
            .getPeerConnections()
            .stream()
            .map(ClusterPeerConnection::getServiceLocator)
            .map(locator -> locator.obtainService(service))
            .map(s -> s.sendCommand(command))
            .collect(Collectors.toList());
        // exceptionally stops one failed peer from failing the whole stage. Failed results and
        // results with parser errors are then dropped and the remaining counts summed. For
        // example, peers returning 4, a failure and a parse error give 4, and no peers give 0.
        return CompletableFuture
            .allOf(results.toArray(new CompletableFuture[] {}))
            .exceptionally(x -> null)
            .thenApply(v -> results
                .stream()
                .filter(not(CompletableFuture::isCompletedExceptionally))
                .map(CompletableFuture::join)
                .filter(not(CountOrParserErrors::hasErrors))
                .mapToInt(CountOrParserErrors::getCount)
                .sum()
            );
    }

    @Override
    public CompletableFuture<SessionFetchQueryResult> invokeOnPeers(
        SessionFetchQuery request,
        SessionFetchQueryResult.Merger merger) {

        // The start time is stamped once, so every peer receives the same query.
        SessionFetchQuery requestWithStartTime = request.withStartTime();

        List<CompletableFuture<SessionFetchQueryResult>> results = clusterPeerConnectionManager
            .getPeerConnections()
            .stream()
            .map(ClusterPeerConnection::getServiceLocator)
            .map(locator -> locator.obtainService(CommonServices.SESSION_FETCH))
            .map(s -> s.sendCommand(requestWithStartTime))
            .collect(Collectors.toList());

        // Successful, error-free peer results are folded into the empty result with the supplied
        // merger; with no peers, or none successful, the empty result is returned.
        return CompletableFuture
            .allOf(results.toArray(new CompletableFuture[] {}))
            .exceptionally(x -> null)
            .thenApply(v -> results
                .stream()
                .filter(not(CompletableFuture::isCompletedExceptionally))
                .map(CompletableFuture::join)
                .filter(not(SessionFetchQueryResult::hasErrors))
                .reduce(SessionFetchQueryResult.EMPTY_SESSION_FETCH_RESULT, merger)
            );
    }

    private static <T> Predicate<T> not(Predicate<T> predicate) {
        return predicate.negate();
    }

    private <C, R> CompletionStage<R> invokeSessionService(
        ServiceDefinition<C, R> service,
        SessionId sessionId,
        C request) {

        // The owning-server lookup is asynchronous; a null id means no server is known for the
        // session.
        return clusterSessionToServerMapping
            .get(sessionId)
            .thenCompose(uuid -> {
                if (uuid == null) {
                    return sessionNotFound();
                }

                final ClusterPeerConnection connection = clusterPeerConnectionManager.getConnection(uuid);
                // A known server with no current connection is reported the same way as an unknown
                // session.
                if (connection == null) {
                    return sessionNotFound();
                }

                return connection
                    .getServiceLocator()
                    .obtainService(service)
                    .sendCommand(request);
            });
    }

    @SuppressWarnings("unchecked")
    private static <T> CompletableFuture<T> sessionNotFound() {
        return (CompletableFuture<T>)SESSION_NOT_FOUND_FUTURE;
    }
}
