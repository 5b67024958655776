/*
 * Routes messages from sessions in three ways: to a handler bound to a message path, to one named
 * session, or to every session that matches a property filter. Each route first checks the
 * caller's path permission, then resolves its target. That target is a control binding from the
 * lookup fixed in the constructor, a client from ClientSessions, or the matches from the session
 * index. Sends to sessions share the TimeoutSupervisor, which cancels pending futures after the
 * outbound request timeout, and each completion cancels its timer. A filter send answers at once
 * with the match count, then streams each recipient's outcome back to the sender as a one-way
 * FilterResponse.
 */
package com.dortaria.diffusion.messaging;

import com.googlecode.cqengine.query.Query;
import com.dortaria.diffusion.api.internal.connection.ClientType;
import com.dortaria.diffusion.client.callbacks.ErrorReason;
import com.dortaria.diffusion.client.features.NoSuchSessionException;
import com.dortaria.diffusion.client.features.UnhandledMessageException;
import com.dortaria.diffusion.client.session.SessionId;
import com.dortaria.diffusion.client.types.PathPermission;
import com.dortaria.diffusion.clients.ClientSession;
import com.dortaria.diffusion.clients.InternalClient;
import com.dortaria.diffusion.clients.manager.ClientSessions;
import com.dortaria.diffusion.clients.properties.ParseQueryException;
import com.dortaria.diffusion.clients.properties.SessionIndex;
import com.dortaria.diffusion.clients.properties.SessionProperties;
import com.dortaria.diffusion.collections.ImmutableEnumSet;
import com.dortaria.diffusion.command.ErrorReasonException;
import com.dortaria.diffusion.command.commands.control.client.CountOrParserErrors;
import com.dortaria.diffusion.command.commands.control.client.FilterResponse;
import com.dortaria.diffusion.command.commands.control.client.MessagingClientFilterSendRequest;
import com.dortaria.diffusion.command.commands.control.client.MessagingClientForwardSendRequest;
import com.dortaria.diffusion.command.commands.control.client.MessagingClientSendRequest;
import com.dortaria.diffusion.command.commands.control.client.MessagingResponse;
import com.dortaria.diffusion.command.commands.send.MessagingSendRequest;
import com.dortaria.diffusion.command.sender.OneWayServiceLocator;
import com.dortaria.diffusion.command.sender.ServiceReference;
import com.dortaria.diffusion.command.sender.ServiceWiring;
import com.dortaria.diffusion.command.services.definition.CommonServices;
import com.dortaria.diffusion.control.registry.ControlRegistry;
import com.dortaria.diffusion.datatype.DataType;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.loadbalancing.StickyLoadBalancerPool;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.logs.i18n.I18nUtils;
import com.dortaria.diffusion.server.security.authorisation.annotations.PathPermissions;
import com.dortaria.diffusion.server.security.authorisation.enforcement.AccessControl;
import com.dortaria.diffusion.timeout.Cancellable;
import com.dortaria.diffusion.timeout.TimeoutSupervisor;
import com.dortaria.diffusion.utils.ConfigurationUtils;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.TimeUnit;
import java.util.function.BiFunction;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;

/**
 * Implementation of {@link MessagingServices}.
 */
public class MessagingServicesImpl
        implements MessagingServices {

    private static final I18nLogger LOG = I18nLogger.getLogger(MessagingServicesImpl.class);

    /**
     * System property that, if {@code true}, disables sticky routing of
     * messages to handlers.
     */
    public static final String NON_STICKY_ROUTING = "diffusion.disable.sticky.messaging";

    /**
     * Built once and passed to AccessControl by checkMessageHandlerAccess, so every sendToPath
     * checks the same single permission.
     */
    private static final ImmutableEnumSet messageHandlerPermissions =
            ImmutableEnumSet.of(PathPermission.SEND_TO_MESSAGE_HANDLER);

    /**
     * Shared by sendToSession and sendToFilter through checkSendToSessionAccess.
     */
    private static final ImmutableEnumSet sendToSessionPermissions =
            ImmutableEnumSet.of(PathPermission.SEND_TO_SESSION);

    private final ClientSessions clientSessions;
    /**
     * Schedules the cancel-on-timeout for both session-targeted routes, using
     * TimeoutSupervisor.OUTBOUND_REQUEST_TIMEOUT in milliseconds.
     */
    private final TimeoutSupervisor supervisor;
    /**
     * Used twice per filter send: once to parse the filter text into a query and once to evaluate
     * it against local sessions.
     */
    private final SessionIndex sessionIndex;
    /**
     * Obtained once for the FILTER_RESPONSE service, then asked in sendToFilter for a reference
     * that matches the requester's client type and protocol version.
     */
    private final OneWayServiceLocator.OneWayServiceReferenceFactory<FilterResponse> serviceReferenceFactory;
    /**
     * Fixed at construction to one of two strategies, so lookupBinding never re-reads the routing
     * property.
     */
    private final BiFunction<ClientSession, String, ControlRegistry.Binding<MessagingClientForwardSendRequest, MessagingResponse>> bindingLookup;

    /**
     * Constructor.
     *
     * @param controlLoadBalancerPool
     *              The control load balancer pool.
     * @param controlRegistry
     *              The control registry.
     * @param clientSessions
     *              The client sessions.
     */
    public MessagingServicesImpl(
            final StickyLoadBalancerPool<SessionId, Object, ServiceWiring> controlLoadBalancerPool,
            final ControlRegistry controlRegistry,
            final ClientSessions clientSessions,
            final TimeoutSupervisor supervisor,
            final SessionIndex sessionIndex,
            OneWayServiceLocator serviceLocator) {

        this.clientSessions = clientSessions;
        this.supervisor = supervisor;
        this.sessionIndex = sessionIndex;
        // The path control points for MESSAGING_RECEIVER_CLIENT are created or fetched here and
        // captured by both lookup lambdas below.
        serviceReferenceFactory = serviceLocator.obtainOneWayService(CommonServices.FILTER_RESPONSE);
        ControlRegistry.PathControlPoints<MessagingClientForwardSendRequest, MessagingResponse> controlPoint =
                controlRegistry.ensurePathControlPoints(CommonServices.MESSAGING_RECEIVER_CLIENT);
        // The routing property is read only in this constructor, so changing it later has no
        // effect on an existing instance.
        boolean nonSticky = ConfigurationUtils.getBooleanSystemProperty(NON_STICKY_ROUTING);
        if (nonSticky) {
            // Non-sticky routing picks a binding from the path alone and ignores the sending
            // client.
            bindingLookup = (client, path) -> controlPoint.chooseBinding(path);
        } else {
            // Sticky routing first asks the load-balancer pool for the entry keyed by the sender's
            // session id and this control point, then chooses a binding for the path from that
            // entry, so the choice depends on which session sends.
            bindingLookup = (client, path) -> controlPoint.chooseBinding(controlLoadBalancerPool.get(client.getSessionId(), controlPoint), path);
        }
    }

    @Override
    public CompletionStage<MessagingResponse> sendToPath(
            ClientSession client,
            MessagingSendRequest messagingSendRequest) {

        // The permission check comes first, and the path it returns is the one used for both the
        // lookup and the forwarded request.
        String messagePath = checkMessageHandlerAccess(messagingSendRequest.getPath());

        ControlRegistry.Binding<MessagingClientForwardSendRequest, MessagingResponse> binding = lookupBinding(client, messagePath);
        // A null binding means no handler could be chosen. The failure is returned as a failed
        // future rather than thrown, so callers see it through the stage.
        if (binding == null) {
            LOG.debug("No control binding for client {} on path {}", client, messagePath);

            return CompletableFuture.failedFuture(
                    new UnhandledMessageException("No handler was available to process a request"));
        }

        return sendToPathLocal(client, messagingSendRequest, messagePath, binding);
    }

    /**
     * Look up the binding to use for the message.
     *
     * @param client the sending client
     * @param messagePath the message path
     * @return the binding to use, or {@code null} if there are no suitable handlers
     */
    protected final ControlRegistry.Binding<MessagingClientForwardSendRequest, MessagingResponse> lookupBinding(
            ClientSession client,
            String messagePath) {

        // Applies whichever sticky or non-sticky strategy the constructor selected.
        return bindingLookup.apply(client, messagePath);
    }

    /**
     * Send the request to the selected binding locally.
     *
     * @param client the sending client
     * @param messagingSendRequest the message
     * @param messagePath the message path to send to
     * @param binding the selected binding
     * @return the response
     */
    protected static CompletionStage<MessagingResponse> sendToPathLocal(
            ClientSession client,
            MessagingSendRequest messagingSendRequest,
            String messagePath,
            ControlRegistry.Binding<MessagingClientForwardSendRequest, MessagingResponse> binding) {

        ServiceReference<MessagingClientForwardSendRequest, MessagingResponse> controlReference = binding.getServiceReference();

        // Get the properties matching this client control
        List<String> propertiesRequired = (List<String>) binding.getAttachment();
        // The binding's attachment lists the session property names that its handler wants. An
        // empty list skips reading the sender's properties and forwards an empty map; a list such
        // as [a, b] forwards those two properties as read from the sender's session.
        Map<String, String> propertyMap =
                propertiesRequired.isEmpty()
                        ? Collections.emptyMap()
                        : client.getSessionProperties().getProperties(propertiesRequired);

        DataType<?> requestDataType = messagingSendRequest.getDataType();
        IBytes request = messagingSendRequest.getRequest();

        // The forwarded request carries the sender's session id together with the path, data type,
        // raw request bytes and selected properties, so the handler can tell who sent it.
        MessagingClientForwardSendRequest req = new MessagingClientForwardSendRequest(
                client.getSessionId(),
                messagePath,
                requestDataType,
                request,
                propertyMap);

        // The identity mapper means the handler's response is returned exactly as received.
        CompletionStage<MessagingResponse> result =
                controlReference.sendCommand(
                        req,
                        UnaryOperator.identity());

        // The logging callback is attached only when debug is enabled. Its derived stage is
        // discarded and the original result is returned, so logging never changes the outcome.
        if (LOG.isDebugEnabled()) {
            result.whenComplete((response, ex) -> {
                if (ex != null) {
                    LOG.debug("Request from client {} failed to be handled by {}",
                            client,
                            controlReference,
                            ex);
                }
                else {
                    LOG.debug("Request from client {} handled by {}",
                            client,
                            controlReference);
                }
            });
        }

        return result;
    }

    @Override
    public CompletionStage<MessagingResponse> sendToSession(
            ClientSession session,
            MessagingClientSendRequest request) {

        // Checked with SEND_TO_SESSION before the recipient is looked up.
        String messagePath = checkSendToSessionAccess(request.getPath());

        SessionId recipientSession = request.getSessionId();
        InternalClient recipient = clientSessions.getInternalClient(recipientSession);
        // An unknown recipient id yields a failed future carrying a NoSuchSessionException whose
        // message is the same translated text that is logged.
        if (recipient == null) {
            final I18nLogger.Translation translation =
                    I18nUtils.formatMessage("CLIENT_SEND_UNKNOWN_CLIENT",
                            session,
                            recipientSession,
                            messagePath);
            LOG.debug(translation);
            return CompletableFuture.failedFuture(new NoSuchSessionException(translation.getText()));
        }

        return sendToLocalClient(session, request, messagePath, recipient);
    }

    @SuppressWarnings("unchecked")
    protected final CompletionStage<MessagingResponse> sendToLocalClient(
            ClientSession session,
            MessagingClientSendRequest request,
            String messagePath,
            InternalClient recipient) {

        // The message is sent through the recipient's own service wiring, after the request is
        // converted to a plain MessagingSendRequest.
        ServiceWiring serviceWiring = recipient.getServiceWiring();
        CompletableFuture<MessagingResponse> result = serviceWiring
                .getServiceLocator()
                .obtainService(CommonServices.MESSAGING_SEND)
                .sendCommand(request.asMessagingSendRequest(), UnaryOperator.identity());

        // When the timeout fires it cancels the result future, which reaches the handler below as
        // an exception.
        Cancellable scheduledTimeout = supervisor.scheduleTimeout(
                now -> result.cancel(true),
                TimeoutSupervisor.OUTBOUND_REQUEST_TIMEOUT,
                TimeUnit.MILLISECONDS);

        return result.handle((response, ex) -> {
            // The timer is cancelled first on both branches, so a completed send never leaves a
            // pending timeout behind.
            scheduledTimeout.cancel();
            if (ex != null) {
                final I18nLogger.Translation translation =
                        I18nUtils.formatMessage("CLIENT_SEND_FORWARD_FAILURE",
                                session,
                                serviceWiring,
                                messagePath);

                LOG.debug(translation, ex);

                // Any failure, including a timeout cancellation, becomes an ErrorReasonException
                // whose reason is mapped from the exception and whose text is the translation, a
                // space, then the original message. Wrapping it in a CompletionException makes the
                // returned stage complete exceptionally with it as the cause.
                throw new CompletionException(
                        new ErrorReasonException(
                                ErrorReasonException.serviceExceptionToErrorReason(ex),
                                translation.getText() + " "
                                        + ex.getMessage()));
            }

            LOG.debug("Received response from session {} on message path {}",
                    serviceWiring,
                    messagePath);

            // On success the recipient's response is passed through unchanged.
            return response;
        });
    }

    @Override
    public CompletionStage<CountOrParserErrors> sendToFilter(
            InternalClient session,
            MessagingClientFilterSendRequest request) {

        final String path = checkSendToSessionAccess(request.getPath());

        // Parse the filter
        final Query<SessionProperties> query;
        try {
            // The filter is parsed with the OTHER, MQTT and REST client types given as exclusions.
            query = sessionIndex.parseQueryExcluding(request.getFilter(),
                    ClientType.OTHER,
                    ClientType.MQTT,
                    ClientType.REST);
        }
        catch (ParseQueryException ex) {
            // A filter that fails to parse gives a normally completed result that carries the
            // parser errors, and nothing is sent.
            return CompletableFuture.completedFuture(new CountOrParserErrors(ex.getErrors()));
        }

        // Obtain the service from this client
        final OneWayServiceLocator.OneWayServiceReference<FilterResponse> serviceReference =
                serviceReferenceFactory.referenceFor(
                        session.getConnectionType().getClientType(),
                        session.getProtocolVersion());

        // Select all the local sessions which match
        final Set<ClientSession> localMatches = sessionIndex.evaluateClientSessions(query);

        // The sends are started but not awaited; their outcomes reach the requester later through
        // the one-way service reference.
        sendRequestToFilterLocal(session, request, path, serviceReference, localMatches);

        // The count is the number of sessions matched, not the number delivered. With 3 matches it
        // reports 3 even if two later fail, and with no matches it reports 0 and sends nothing.
        return CompletableFuture.completedFuture(new CountOrParserErrors(localMatches.size()));
    }

    protected final void sendRequestToFilterLocal(
            InternalClient session,
            MessagingClientFilterSendRequest request,
            final String path,
            OneWayServiceLocator.OneWayServiceReference<FilterResponse> serviceReference,
            Set<ClientSession> matches) {

        // A single request object is built once and sent to every matched session.
        final MessagingSendRequest sendRequest = new MessagingSendRequest(
                path,
                request.getDataType(),
                request.getRequest());

        final List<CompletableFuture<MessagingResponse>> resultList =
                matches.stream()
                        .map((ClientSession client) -> {
                            final CompletableFuture<MessagingResponse> result =
                                    client.getServiceWiring().getServiceLocator()
                                            .obtainService(CommonServices.MESSAGING_SEND)
                                            .sendCommand(sendRequest, UnaryOperator.identity());

                            // Each outcome is turned into a FilterResponse and sent one-way to the
                            // requester. Exceptions seen in exceptionally arrive wrapped in a
                            // CompletionException by thenApply, so getCause recovers the real
                            // failure, including a cancellation from the timeout.
                            result.thenApply((MessagingResponse response) ->
                                            successResponse(request, client, response))
                                    .exceptionally((Throwable ex) -> errorResponse(
                                            request,
                                            client,
                                            ErrorReasonException.serviceExceptionToErrorReason(ex.getCause())))
                                    .thenAccept((FilterResponse filterResponse) ->
                                            serviceReference.sendOneWay(session, filterResponse));

                            // The raw send future is collected rather than the chained one, so a
                            // timeout cancels the send itself and the chain still reports it as an
                            // error response.
                            return result;
                        })
                        .collect(Collectors.toList());

        // One timer covers the whole batch and cancels every send that is still pending when it
        // fires.
        final Cancellable timeout = supervisor.scheduleTimeout(
                now -> resultList.forEach(future -> future.cancel(true)),
                TimeoutSupervisor.OUTBOUND_REQUEST_TIMEOUT,
                TimeUnit.MILLISECONDS);

        // The timer is cancelled once every send has finished, whatever the outcome. With no
        // matches, allOf over an empty array completes at once and cancels the timer straight
        // away.
        CompletableFuture.allOf(resultList.toArray(new CompletableFuture[0]))
                .whenComplete((ignored, ex) -> timeout.cancel());
    }

    /**
     * Check access to send a message to a message handler on a path.
     *
     * @param path path to check
     * @return the path that the access was checked for
     */
    protected static String checkMessageHandlerAccess(
            @PathPermissions(PathPermission.SEND_TO_MESSAGE_HANDLER) final String path) {

        // Check path permissions
        AccessControl.check(messageHandlerPermissions, path);
        // Returning the checked path lets a caller check the path and assign it in one expression.
        return path;
    }

    /**
     * Check access to send a message to a session.
     *
     * @param path path to check
     * @return the path that the access was checked for
     */
    protected static String checkSendToSessionAccess(
            @PathPermissions(PathPermission.SEND_TO_SESSION) final String path) {

        // Check path permissions
        AccessControl.check(sendToSessionPermissions, path);
        // Same pattern as the handler check, but for the SEND_TO_SESSION permission.
        return path;
    }

    protected static FilterResponse successResponse(
            MessagingClientFilterSendRequest request,
            ClientSession client,
            MessagingResponse response) {

        // Echoing the request's conversation id and the recipient's session id lets the sender
        // match each streamed response to its request and recipient.
        return new FilterResponse(
                request.getConversationId(),
                client.getSessionId(),
                response);
    }

    protected static FilterResponse errorResponse(
            MessagingClientFilterSendRequest request,
            ClientSession client,
            ErrorReason errorReason) {

        // Same correlation fields as the success case, but carrying the mapped error reason
        // instead of a response.
        return new FilterResponse(
                request.getConversationId(),
                client.getSessionId(),
                errorReason);
    }
}
