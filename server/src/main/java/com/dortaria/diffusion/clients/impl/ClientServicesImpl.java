/*
 * Carries out session-control requests on the server: subscribing or unsubscribing one session by
 * ID, doing the same for every local session a filter matches, unsubscribing across all scopes,
 * and reporting a session's topic selections. Each request first parses the selector expression
 * and checks SELECT_TOPIC permission against it. It then looks the session up in the
 * ClientSessions registry or evaluates the filter through the SessionIndex. Single-session
 * requests return a failed future when the session is absent, through protected
 * handleSessionNotFound hooks that a subclass can override. Filter requests instead complete with
 * either a match count or the filter's parser errors.
 */
package com.dortaria.diffusion.clients.impl;

import com.dortaria.diffusion.client.features.NoSuchSessionException;
import com.dortaria.diffusion.client.features.Topics;
import com.dortaria.diffusion.client.types.PathPermission;
import com.dortaria.diffusion.clients.ClientSession;
import com.dortaria.diffusion.clients.InternalClient;
import com.dortaria.diffusion.clients.manager.ClientServices;
import com.dortaria.diffusion.clients.manager.ClientSessions;
import com.dortaria.diffusion.clients.properties.ParseQueryException;
import com.dortaria.diffusion.clients.properties.SessionIndex;
import com.dortaria.diffusion.collections.ImmutableEnumSet;
import com.dortaria.diffusion.command.commands.control.client.CountOrParserErrors;
import com.dortaria.diffusion.command.commands.control.client.SubscriptionByFilterRequest;
import com.dortaria.diffusion.command.commands.control.client.SubscriptionRequest;
import com.dortaria.diffusion.command.commands.control.client.UnsubscribeAllByFilterRequest;
import com.dortaria.diffusion.command.commands.control.client.UnsubscribeAllControlRequest;
import com.dortaria.diffusion.command.commands.control.topics.GetSelectorsRequest;
import com.dortaria.diffusion.command.commands.control.topics.GetSelectorsResult;
import com.dortaria.diffusion.command.commands.control.topics.StringTopicSelection;
import com.dortaria.diffusion.java8.CompletableFutures;
import com.dortaria.diffusion.server.security.authorisation.annotations.PathPermissions;
import com.dortaria.diffusion.server.security.authorisation.enforcement.AccessControl;
import com.dortaria.diffusion.topics.selections.InternalTopicSelection;
import com.dortaria.diffusion.topics.selectors.InternalTopicSelector;
import com.dortaria.diffusion.topics.selectors.ServerTopicSelectorParser;
import com.dortaria.diffusion.util.concurrent.ConcurrencyUtilities;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.stream.Collectors;

/**
 * Extensions to the {@link ClientServices}
 * which are only available on the server side.
 *
 */
public class ClientServicesImpl implements ClientServices {

    private final ClientSessions theClientSessions;
    private final ServerTopicSelectorParser theTopicSelectorParser;
    private final SessionIndex theSessionIndex;

    /**
     * One failed future is built once and shared by every not-found response, so all callers see
     * the same NoSuchSessionException instance.
     */
    private static final CompletableFuture<Void> SESSION_ID_NOT_FOUND_FUTURE =
            CompletableFutures.failedFuture(new NoSuchSessionException("No such session."));
    /**
     * The permission set passed to AccessControl.check for each parsed selector; it is built once
     * because every request checks the same single permission.
     */
    private static final ImmutableEnumSet<PathPermission> SELECT_TOPIC_PERMISSIONS =
            ImmutableEnumSet.of(PathPermission.SELECT_TOPIC);

    /**
     * Constructor.
     *
     * @param clientSessions
     * @param topicSelectorParser
     * @param sessionIndex
     */
    public ClientServicesImpl(
            ClientSessions clientSessions,
            ServerTopicSelectorParser topicSelectorParser,
            SessionIndex sessionIndex) {

        theClientSessions = clientSessions;
        theTopicSelectorParser = topicSelectorParser;
        theSessionIndex = sessionIndex;
    }

    @Override
    public final CompletionStage<Void> subscribe(SubscriptionRequest request) {
        return processSubscriptionRequest(request, true);
    }

    @Override
    public final CompletionStage<Void> unsubscribe(SubscriptionRequest request) {
        return processSubscriptionRequest(request, false);
    }

    /**
     * Shared by subscribe and unsubscribe, with the flag choosing which client call is made. The
     * selector is parsed and checked before the session lookup, so a bad expression fails the
     * future even when the session ID is also unknown.
     */
    private CompletionStage<Void> processSubscriptionRequest(
            SubscriptionRequest request,
            boolean isSubscribe) {
        final InternalTopicSelector selector;
        try {
            selector = parseAndCheckSelector(request.getSelectorExpression());
        }
        catch (IllegalArgumentException e) {
            // Only IllegalArgumentException becomes a failed future here; any other exception from
            // parsing or the access check propagates to the caller.
            return CompletableFutures.failedFuture(e);
        }

        // This looks only in the InternalClient map, so a session registered as a plain Client is
        // treated as not found.
        final InternalClient client = theClientSessions.getInternalClient(request.getSessionId());
        if (client == null) {
            return handleSessionNotFound(request, isSubscribe);
        }

        if (isSubscribe) {
            client.subscribe(selector, request.getScope());
        }
        else {
            client.unsubscribe(selector, request.getScope(), Topics.UnsubscribeReason.CONTROL);
        }
        // The returned future is already complete, with a null value, once the client call
        // returns.
        return ConcurrencyUtilities.nullCompletedFuture();
    }

    /**
     * What to do when the network is unclustered and the
     * session ID cannot be found.
     *
     * @param request
     * @param isSubscribe
     * @return SESSION_ID_NOT_FOUND_FUTURE
     */
    protected CompletionStage<Void> handleSessionNotFound(
            SubscriptionRequest request,
            boolean isSubscribe) {

        // Both arguments are ignored here; they are passed so that an overriding subclass can act
        // on the request and its direction.
        return SESSION_ID_NOT_FOUND_FUTURE;
    }

    @Override
    public CompletableFuture<CountOrParserErrors> subscribeByFilter(SubscriptionByFilterRequest request) {
        // ClientSession::subscribe fits TriConsumer as (session, selector, scope), so subscribing
        // and unsubscribing by filter share one loop.
        return processSubscribeByFilterRequest(
                request,
                ClientSession::subscribe);
    }

    @Override
    public CompletableFuture<CountOrParserErrors> unsubscribeByFilter(SubscriptionByFilterRequest request) {
        // Unsubscribe takes a fourth argument, so a lambda fixes the reason to CONTROL to fit the
        // three-argument TriConsumer.
        return processSubscribeByFilterRequest(
                request,
                (client, selector, scope) ->
                        client.unsubscribe(selector, scope, Topics.UnsubscribeReason.CONTROL));
    }

    @SuppressWarnings("JdkObsolete")
    private CompletableFuture<CountOrParserErrors> processSubscribeByFilterRequest(
            SubscriptionByFilterRequest request,
            TriConsumer<ClientSession, InternalTopicSelector, String> action) {

        final InternalTopicSelector selector;
        try {
            selector = parseAndCheckSelector(request.getSelectorExpression());
        }
        catch (IllegalArgumentException e) {
            // A bad selector fails the future, unlike a bad filter, which completes normally with
            // parser errors below.
            return CompletableFutures.failedFuture(e);
        }

        try {
            final String scope = request.getScope();
            // Remote sessions are left out of the matches (see getMatchingSessions). An empty set
            // runs no action and reports a count of zero.
            final Set<ClientSession> matches = getMatchingSessions(request.getSessionFilter());

            for (ClientSession match : matches) {
                action.accept(match, selector, scope);
            }
            // The count is the number of sessions matched; for example, three matching sessions
            // give CountOrParserErrors(3).
            return CompletableFuture.completedFuture(new CountOrParserErrors(matches.size()));
        }
        catch (ParseQueryException e) {
            // Filter parse errors arrive as a successful result carrying the error list, so
            // callers must inspect the result rather than rely on exceptional completion. No
            // action has run, because matching happens before the loop.
            return CompletableFuture.completedFuture(new CountOrParserErrors(e.getErrors()));
        }
    }

    @Override
    public final CompletionStage<Void> unsubscribeAll(UnsubscribeAllControlRequest request) {
        final InternalTopicSelector selector;
        try {
            // This is the same parse-and-check step as the other requests. unsubscribeAllScopes
            // below removes the selector from every scope, so no scope is read from the request.
            selector = parseAndCheckSelector(request.getSelector());
        }
        catch (IllegalArgumentException e) {
            return CompletableFutures.failedFuture(e);
        }

        InternalClient internalClient = theClientSessions.getInternalClient(request.getSessionId());
        if (internalClient != null) {
            internalClient.unsubscribeAllScopes(selector, Topics.UnsubscribeReason.CONTROL);
            return ConcurrencyUtilities.nullCompletedFuture();
        }

        // A missing session goes to the UnsubscribeAllControlRequest overload, which by default
        // returns the shared failed future.
        return handleSessionNotFound(request);
    }

    /**
     * What to do when the network is unclustered and the
     * session ID cannot be found.
     *
     * @param request
     * @return SESSION_ID_NOT_FOUND_FUTURE
     */
    protected CompletionStage<Void> handleSessionNotFound(
            UnsubscribeAllControlRequest request) {

        // This default returns the shared failed future; overriding it changes only the
        // unsubscribe-all path.
        return SESSION_ID_NOT_FOUND_FUTURE;
    }

    @Override
    public CompletableFuture<CountOrParserErrors> unsubscribeAllByFilter(UnsubscribeAllByFilterRequest request) {

        final InternalTopicSelector selector;
        try {
            selector = parseAndCheckSelector(request.getSelectorExpression());
        }
        catch (IllegalArgumentException e) {
            return CompletableFutures.failedFuture(e);
        }

        try {
            final Set<ClientSession> matches = getMatchingSessions(request.getSessionFilter());

            for (final ClientSession match : matches) {
                match.unsubscribeAllScopes(selector, Topics.UnsubscribeReason.CONTROL);
            }
            return CompletableFuture.completedFuture(new CountOrParserErrors(matches.size()));
        }
        catch (ParseQueryException e) {
            return CompletableFuture.completedFuture(new CountOrParserErrors(e.getErrors()));
        }
    }

    @Override
    public final CompletionStage<GetSelectorsResult> getTopicSelections(GetSelectorsRequest request) {
        // A missing session fails with a message naming the session ID, unlike the shared future
        // used by the other requests.
        InternalClient internalClient = theClientSessions.getInternalClient(request.getSessionId());
        if (internalClient == null) {
            return handleSessionNotFound(request);
        }
        // The client's selections arrive asynchronously and are converted to string form when that
        // stage completes. A failure of the client's stage passes through thenApply unchanged.
        return internalClient
                .getTopicSelections()
                .thenApply(ClientServicesImpl::toGetSelectorsResult);
    }

    /**
     * What to do when the network is unclustered and the
     * session ID cannot be found.
     *
     * @param request
     * @return a failed future with a NoSuchSessionException
     */
    protected CompletionStage<GetSelectorsResult> handleSessionNotFound(
            GetSelectorsRequest request) {

        // A new exception is built on each call, because its message includes the requested
        // session ID.
        return CompletableFutures.failedFuture(new NoSuchSessionException("Requested session "
                + request.getSessionId()
                + " does not exist"));
    }

    /**
     * Use this method to parse and do an access control check on a selector.
     */
    protected final InternalTopicSelector parseAndCheckSelector(String expression)
            throws IllegalArgumentException {

        // The parser runs first, so the access check only ever receives a successfully parsed
        // selector. The same selector object is then returned to the caller.
        return checkSelectTopic(theTopicSelectorParser.parse(expression));
    }

    /**
     * Use this method to get clients matching a filter. Remote sessions
     * are excluded.
     *
     * @throws ParseQueryException if the filter fails to parse
     */
    protected final Set<ClientSession> getMatchingSessions(String filter) throws ParseQueryException {
        // The filter is parsed into a query that leaves out remote sessions, and that query is
        // evaluated against the index. A ParseQueryException reaches the caller, which turns it
        // into parser errors.
        return theSessionIndex.evaluateClientSessions(
                theSessionIndex.parseQueryExcludingRemote(filter));
    }

    /**
     * Copies the map key by key, replacing each InternalTopicSelection with a StringTopicSelection
     * that holds its selector and selection type. For example, a key mapped to two selections
     * yields the same key mapped to a two-element list in the same order. Keys come from a map, so
     * toMap never meets a duplicate.
     */
    private static GetSelectorsResult toGetSelectorsResult(Map<String, List<InternalTopicSelection>> map) {
        return new GetSelectorsResult(
                map
                        .entrySet()
                        .stream()
                        .collect(
                                Collectors.toMap(
                                        Map.Entry::getKey,
                                        entry ->
                                                entry
                                                        .getValue()
                                                        .stream()
                                                        .map(
                                                                ts ->
                                                                        new StringTopicSelection(
                                                                                ts.getSelector(),
                                                                                ts.getSelectionType()))
                                                        .collect(Collectors.toList()))));
    }

    /**
     * The PathPermissions annotation marks the parameter with SELECT_TOPIC, and
     * AccessControl.check enforces that permission against the selector. Returning the argument
     * lets parseAndCheckSelector parse and check in one expression.
     */
    private static InternalTopicSelector checkSelectTopic(
            @PathPermissions(PathPermission.SELECT_TOPIC) InternalTopicSelector selector) {

        AccessControl.check(SELECT_TOPIC_PERMISSIONS, selector);
        return selector;
    }

    /**
     * A three-argument callback that lets the filter loop apply either subscribe or unsubscribe to
     * each matched session, with the same selector and scope each time.
     */
    @FunctionalInterface
    interface TriConsumer<T, U, V> {
        void accept(T client, U selector, V scope);
    }
}
