/*
 * Extends the local client services so that requests also reach other members of a replication
 * cluster. When a request by session id finds no local session, the overridden hooks forward it to
 * other members through the clustering strategies. Filter-based operations run locally and
 * remotely at the same time, and their results are combined. If the local result has parser errors
 * it is returned unchanged; otherwise the remote count is added to the local count.
 */
package com.dortaria.diffusion.clients.impl;

import com.dortaria.diffusion.clients.manager.ClientSessions;
import com.dortaria.diffusion.clients.properties.SessionIndex;
import com.dortaria.diffusion.clients.services.clustering.ControlClientClusteringStrategies;
import com.dortaria.diffusion.command.commands.control.client.CountOrParserErrors;
import com.dortaria.diffusion.command.commands.control.client.SubscriptionByFilterRequest;
import com.dortaria.diffusion.command.commands.control.client.SubscriptionRequest;
import com.dortaria.diffusion.command.commands.control.client.UnsubscribeAllByFilterRequest;
import com.dortaria.diffusion.command.commands.control.client.UnsubscribeAllControlRequest;
import com.dortaria.diffusion.command.commands.control.topics.GetSelectorsRequest;
import com.dortaria.diffusion.command.commands.control.topics.GetSelectorsResult;
import com.dortaria.diffusion.command.services.definition.CommonServices;
import com.dortaria.diffusion.topics.selectors.ServerTopicSelectorParser;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

/**
 * Replication cluster implementation of {@link ClientServices}.
 */
public final class ReplicationClientServicesImpl extends ClientServicesImpl {

    /**
     * Handles every remote call: forwarding requests for sessions that are not found locally, and
     * the remote side of filter operations.
     */
    private final ControlClientClusteringStrategies remoteStrategy;

    /**
     * Constructor
     *
     * @param sessions - the client session index.
     * @param topicSelectorParser - the topic selector parser.
     * @param sessionIndex - the session index.
     * @param remoteStrategy - the strategies used to invoke requests on other cluster members.
     */
    public ReplicationClientServicesImpl(
        ClientSessions sessions,
        ServerTopicSelectorParser topicSelectorParser,
        SessionIndex sessionIndex,
        ControlClientClusteringStrategies remoteStrategy) {

        super(sessions, topicSelectorParser, sessionIndex);
        // The superclass handles the local sessions and parsing, and this class only adds the
        // remote forwarding.
        this.remoteStrategy = remoteStrategy;
    }

    @Override
    protected CompletionStage<Void> handleSessionNotFound(SubscriptionRequest request, boolean isSubscribe) {
        // The single flag chooses between forwarding a subscribe or an unsubscribe for the same
        // request, and the returned stage is the remote call's own result.
        return isSubscribe
            ? remoteStrategy.invokeSubscribeById(request)
            : remoteStrategy.invokeUnsubscribeById(request);
    }

    @Override
    protected CompletionStage<Void> handleSessionNotFound(UnsubscribeAllControlRequest request) {
        return remoteStrategy.invokeUnsubscribeAllById(request);
    }

    @Override
    protected CompletionStage<GetSelectorsResult> handleSessionNotFound(GetSelectorsRequest request) {
        return remoteStrategy.invokeGetTopicSelections(request);
    }

    @Override
    public CompletableFuture<CountOrParserErrors> subscribeByFilter(
        SubscriptionByFilterRequest request) {

        // The remote call starts straight after the local one without waiting for it, so the
        // remote operation runs even if the local result turns out to have parser errors.
        CompletableFuture<CountOrParserErrors> localResult = super.subscribeByFilter(request);
        CompletableFuture<Integer> remoteResult = remoteStrategy.invokeSessionFilterService(
            CommonServices.FILTER_SUBSCRIBE,
            request);

        // When both complete, a local count of 3 and a remote count of 5 give a count of 8. If the
        // local result has errors, it is returned and the remote count is dropped. If either
        // future fails, the combined future fails.
        return localResult.thenCombine(
            remoteResult,
            (local, remote) -> local.hasErrors()
                ? local
                : new CountOrParserErrors(local.getCount() + remote));
    }

    @Override
    public CompletableFuture<CountOrParserErrors> unsubscribeByFilter(
        SubscriptionByFilterRequest request) {

        CompletableFuture<CountOrParserErrors> localResult = super.unsubscribeByFilter(request);
        // The same local-plus-remote combination as subscribeByFilter, using the
        // filter-unsubscribe service.
        CompletableFuture<Integer> remoteResult = remoteStrategy.invokeSessionFilterService(
            CommonServices.FILTER_UNSUBSCRIBE,
            request);

        return localResult.thenCombine(
            remoteResult,
            (local, remote) -> local.hasErrors()
                ? local
                : new CountOrParserErrors(local.getCount() + remote));
    }

    @Override
    public CompletableFuture<CountOrParserErrors> unsubscribeAllByFilter(
        UnsubscribeAllByFilterRequest request) {

        CompletableFuture<CountOrParserErrors> localResult = super.unsubscribeAllByFilter(request);
        // The same combination again, using the unsubscribe-all-by-filter service. The local count
        // is added to the remote count only when there are no parser errors.
        CompletableFuture<Integer> remoteResult = remoteStrategy.invokeSessionFilterService(
            CommonServices.UNSUBSCRIBE_ALL_BY_FILTER,
            request);

        return localResult.thenCombine(
            remoteResult,
            (local, remote) -> local.hasErrors()
                ? local
                : new CountOrParserErrors(local.getCount() + remote));
    }
}
