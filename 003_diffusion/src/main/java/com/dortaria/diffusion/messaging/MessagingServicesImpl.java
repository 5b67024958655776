/*
 * Routes request messages from client sessions to one of three kinds of target: the control
 * handler bound to a message path, one named session, or every session matching a session-property
 * filter. Each entry point first checks a path permission through AccessControl. It then either
 * fails the callback at once or forwards the request through a service reference and relays the
 * outcome. Handler routing picks a binding through a lookup function fixed in the constructor.
 * Session and filter sends share the timeout supervisor, which cancels outstanding request futures
 * after OUTBOUND_REQUEST_TIMEOUT milliseconds unless they finish first.
 */
package com.dortaria.diffusion.messaging;

import static com.dortaria.diffusion.api.internal.connection.ClientType.MQTT;
import static com.dortaria.diffusion.api.internal.connection.ClientType.OTHER;
import static com.dortaria.diffusion.api.internal.connection.ClientType.REST;
import static com.dortaria.diffusion.client.callbacks.ErrorReason.UNHANDLED_MESSAGE;
import static com.dortaria.diffusion.client.types.PathPermission.SEND_TO_MESSAGE_HANDLER;
import static com.dortaria.diffusion.client.types.PathPermission.SEND_TO_SESSION;
import static com.dortaria.diffusion.command.ErrorReasonException.serviceExceptionToErrorReason;
import static com.dortaria.diffusion.logs.i18n.I18nLogger.getLogger;
import static com.dortaria.diffusion.logs.i18n.I18nUtils.formatMessage;
import static com.dortaria.diffusion.timeout.TimeoutSupervisor.OUTBOUND_REQUEST_TIMEOUT;
import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static java.util.function.UnaryOperator.identity;
import static java.util.stream.Collectors.toList;

import com.googlecode.cqengine.query.Query;
import com.dortaria.diffusion.client.callbacks.ErrorReason;
import com.dortaria.diffusion.client.session.SessionId;
import com.dortaria.diffusion.clients.ClientSession;
import com.dortaria.diffusion.clients.InternalClient;
import com.dortaria.diffusion.clients.manager.ClientSessions;
import com.dortaria.diffusion.clients.properties.ParseQueryException;
import com.dortaria.diffusion.clients.properties.SessionIndex;
import com.dortaria.diffusion.clients.properties.SessionProperties;
import com.dortaria.diffusion.collections.ImmutableEnumSet;
import com.dortaria.diffusion.command.commands.control.client.CountOrParserErrors;
import com.dortaria.diffusion.command.commands.control.client.FilterResponse;
import com.dortaria.diffusion.command.commands.control.client.MessagingClientFilterSendRequest;
import com.dortaria.diffusion.command.commands.control.client.MessagingClientForwardSendRequest;
import com.dortaria.diffusion.command.commands.control.client.MessagingClientSendRequest;
import com.dortaria.diffusion.command.commands.control.client.MessagingResponse;
import com.dortaria.diffusion.command.commands.send.MessagingSendRequest;
import com.dortaria.diffusion.command.receiver.CommandService.ServiceCallback;
import com.dortaria.diffusion.command.sender.OneWayServiceLocator;
import com.dortaria.diffusion.command.sender.OneWayServiceLocator.OneWayServiceReference;
import com.dortaria.diffusion.command.sender.OneWayServiceLocator.OneWayServiceReferenceFactory;
import com.dortaria.diffusion.command.sender.ServiceReference;
import com.dortaria.diffusion.command.sender.ServiceWiring;
import com.dortaria.diffusion.command.services.definition.CommonServices;
import com.dortaria.diffusion.control.registry.ControlRegistry;
import com.dortaria.diffusion.control.registry.ControlRegistry.Binding;
import com.dortaria.diffusion.control.registry.ControlRegistry.PathControlPoints;
import com.dortaria.diffusion.datatype.DataType;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.loadbalancing.StickyLoadBalancerPool;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.server.security.authorisation.annotations.PathPermissions;
import com.dortaria.diffusion.server.security.authorisation.enforcement.AccessControl;
import com.dortaria.diffusion.timeout.Cancellable;
import com.dortaria.diffusion.timeout.TimeoutSupervisor;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.function.BiFunction;

/**
 * Server send service.
 */
@SuppressWarnings("javadoc")
public class MessagingServicesImpl implements MessagingServices {

    /**
     * Name of the system property to configure sticky messaging.
     */
    public static final String NON_STICKY_ROUTING = "diffusion.disable.sticky.messaging";

    private static final I18nLogger LOG = getLogger(MessagingServicesImpl.class);

    private final ClientSessions clientSessions;
    private final TimeoutSupervisor supervisor;
    private final SessionIndex sessionIndex;
    /**
     * One-way FILTER_RESPONSE service, resolved per sender in sendToFilter, which carries each
     * recipient's outcome back to the filter sender.
     */
    private final OneWayServiceReferenceFactory<FilterResponse> serviceReferenceFactory;
    /**
     * Chooses the control binding for a sender session and message path; which of the two
     * strategies it uses is fixed in the constructor.
     */
    private final BiFunction<ClientSession, String, Binding<MessagingClientForwardSendRequest, MessagingResponse>>
            bindingLookup;

    /**
     * Constructor.
     *
     * @param controlLoadBalancerPool to chose the control library
     * @param controlRegistry the control registry
     * @param clientSessions {@link ClientSessions}
     * @param supervisor TimeoutSupervisor
     * @param sessionIndex {@link SessionIndex}
     * @param serviceLocator {@link OneWayServiceLocator}
     */
    public MessagingServicesImpl(
            StickyLoadBalancerPool<SessionId, Object, ServiceWiring> controlLoadBalancerPool,
            ControlRegistry controlRegistry,
            ClientSessions clientSessions,
            TimeoutSupervisor supervisor,
            SessionIndex sessionIndex,
            OneWayServiceLocator serviceLocator) {

        this.clientSessions = clientSessions;
        this.supervisor = supervisor;
        this.sessionIndex = sessionIndex;
        // Obtained once here; sendToFilter later asks it for a reference suited to each sender's
        // client type and protocol version.
        this.serviceReferenceFactory = serviceLocator.obtainOneWayService(CommonServices.FILTER_RESPONSE);

        // Both lookup lambdas below capture these control points for the messaging receiver
        // service.
        final PathControlPoints<MessagingClientForwardSendRequest, MessagingResponse> controlPoint =
                controlRegistry.ensurePathControlPoints(CommonServices.MESSAGING_RECEIVER_CLIENT);

        // Boolean.getBoolean is true only when the system property is set to "true", ignoring
        // case, so an absent property selects sticky routing. It is read once, so changing the
        // property later does not affect this instance.
        final boolean nonSticky = Boolean.getBoolean(NON_STICKY_ROUTING);
        if (nonSticky) {
            // The sender is ignored, so the binding depends only on the path.
            bindingLookup = (unused, path) -> controlPoint.chooseBinding(path);
        }
        else {
            // The pool's choice for the sender's session id is passed to chooseBinding along with
            // the path, so the sender session takes part in the selection.
            bindingLookup = (client, path) -> controlPoint.chooseBinding(
                    controlLoadBalancerPool.get(client.getSessionId(), controlPoint), path);
        }
    }

    @Override
    public void sendToPath(ClientSession client,
            MessagingSendRequest messagingSendRequest,
            ServiceCallback<MessagingResponse> callback) {

        // The permission is checked on the requested path before any binding is looked up or
        // anything is forwarded.
        final String messagePath = checkMessageHandlerAccess(messagingSendRequest.getPath());
        final Binding<MessagingClientForwardSendRequest, MessagingResponse> binding = lookupBinding(client, messagePath);

        // A null binding means no handler is available for this path and sender, so the request
        // fails with UNHANDLED_MESSAGE and is never forwarded.
        if (binding == null) {
            LOG.debug("No control binding for client {} on path {}", client, messagePath);
            callback.fail(UNHANDLED_MESSAGE, "No handler was available to process a request");
            return;
        }

        sendToPathLocal(client, messagingSendRequest, callback, messagePath, binding);
    }

    /**
     *
     * @param client {@link ClientSession}
     * @param messagePath the message path
     * @return the load balanced control binding.
     */
    protected final Binding<MessagingClientForwardSendRequest, MessagingResponse> lookupBinding(
            ClientSession client,
            String messagePath) {
        // Delegates to the strategy chosen at construction, so subclasses see the same sticky or
        // non-sticky behaviour.
        return bindingLookup.apply(client, messagePath);
    }

    /**
     * Forwards a request to the control session behind the given binding.
     */
    protected static void sendToPathLocal(
            ClientSession client,
            MessagingSendRequest messagingSendRequest,
            ServiceCallback<MessagingResponse> callback,
            String messagePath,
            Binding<MessagingClientForwardSendRequest, MessagingResponse> binding) {

        final ServiceReference<MessagingClientForwardSendRequest, MessagingResponse> controlReference =
                binding.getServiceReference();

        // The binding's attachment is read as the list of session property names the handler wants
        // with each request.
        @SuppressWarnings("unchecked")
        final List<String> propertiesRequired = (List<String>) binding.getAttachment();

        // An empty list skips the property lookup and forwards an empty map.
        final Map<String, String> propertyMap =
                (propertiesRequired.isEmpty())
                        ? Collections.emptyMap()
                        : client.getSessionProperties().getProperties(propertiesRequired);

        final DataType<?> requestDataType = messagingSendRequest.getDataType();
        final IBytes request = messagingSendRequest.getRequest();

        // The forwarded request carries the sender's session id, the path, the data type, the
        // request bytes and the selected properties.
        final MessagingClientForwardSendRequest req =
                new MessagingClientForwardSendRequest(client.getSessionId(), messagePath, requestDataType, request,
                        propertyMap);
        // The command's future goes to callback.bind; the stage it returns is used here only for
        // debug logging.
        final CompletionStage<MessagingResponse> result =
                callback.bind(controlReference.sendCommand(req, identity()));

        // The completion listener is attached only when debug logging is on, so no extra stage
        // work happens otherwise.
        if (LOG.isDebugEnabled()) {
            result.whenComplete((response, ex) -> {
                if (ex != null) {
                    LOG.debug("Request from client {} failed to be handled by {}", client, controlReference, ex);
                }
                else {
                    LOG.debug("Request from client {} handled by {}", client, controlReference);
                }
            });
        }
    }

    @Override
    public void sendToSession(ClientSession session, MessagingClientSendRequest request,
            ServiceCallback<MessagingResponse> callback) {
        // sendToSession checks SEND_TO_SESSION rather than the message-handler permission used by
        // sendToPath.
        final String messagePath = checkSendToSessionAccess(request.getPath());
        final SessionId recipientSession = request.getSessionId();

        // A null result means clientSessions knows no session with that id.
        final InternalClient recipient = clientSessions.getInternalClient(recipientSession);

        if (recipient == null) {
            final I18nLogger.Translation translation = formatMessage(
                    "CLIENT_SEND_UNKNOWN_CLIENT",
                    session,
                    recipientSession,
                    messagePath);
            LOG.debug(translation);

            // The same translated text that was logged is returned to the sender with
            // NO_SUCH_SESSION.
            callback.fail(ErrorReason.NO_SUCH_SESSION, translation.getText());
            return;
        }

        sendToLocalClient(session, request, callback, messagePath, recipient);
    }

    /**
     * Sends a request to the recipient session, cancelling it if no response arrives in time.
     */
    protected final void sendToLocalClient(
            ClientSession session,
            MessagingClientSendRequest request,
            ServiceCallback<MessagingResponse> callback,
            String messagePath,
            InternalClient recipient) {

        // The recipient's own service wiring supplies the locator, so the request goes to that
        // session rather than to a control handler.
        final ServiceWiring serviceWiring = recipient.getServiceWiring();

        final CompletableFuture<MessagingResponse> result = serviceWiring.getServiceLocator()
                .obtainService(CommonServices.MESSAGING_SEND)
                .sendCommand(request.asMessagingSendRequest(), identity());

        // Cancelling with true completes the future exceptionally with a CancellationException, so
        // the handler below reports a timeout as a failure through the error path.
        final Cancellable scheduledTimeout =
                supervisor.scheduleTimeout(now -> result.cancel(true), OUTBOUND_REQUEST_TIMEOUT, MILLISECONDS);

        result.whenComplete((response, ex) -> {
            // Cancelling the scheduled timeout on every completion stops it firing after a
            // response. When the timeout itself caused the completion, this call comes after it
            // has already run.
            scheduledTimeout.cancel();

            if (ex != null) {
                final I18nLogger.Translation translation = formatMessage(
                        "CLIENT_SEND_FORWARD_FAILURE",
                        session,
                        serviceWiring,
                        messagePath);
                LOG.debug(translation, ex);
                // The exception is mapped to an ErrorReason, and its message is appended to the
                // translated text after a single space.
                callback.fail(
                        serviceExceptionToErrorReason(ex),
                        translation.getText() + ' ' + ex.getMessage());
            }
            else {
                LOG.debug("Received response from session {} on message path {}", serviceWiring, messagePath);
                callback.respond(response);
            }
        });
    }

    @Override
    public void sendToFilter(
            InternalClient session,
            MessagingClientFilterSendRequest request,
            ServiceCallback<CountOrParserErrors> callback) {

        // Filter sends need the same SEND_TO_SESSION permission as single-session sends.
        final String path = checkSendToSessionAccess(request.getPath());

        final Query<SessionProperties> query;
        try {
            // OTHER, MQTT and REST are passed as client types to exclude. A filter that fails to
            // parse produces a reply with the parser errors, and nothing is sent.
            query = sessionIndex.parseQueryExcluding(request.getFilter(), OTHER, MQTT, REST);
        }
        catch (final ParseQueryException ex) {
            callback.respond(new CountOrParserErrors(ex.getErrors()));
            return;
        }

        // The reference is chosen for the sender's client type and protocol version, because the
        // filter responses go back to that sender.
        final OneWayServiceReference<FilterResponse> serviceReference =
                serviceReferenceFactory.referenceFor(
                        session.getConnectionType().getClientType(),
                        session.getProtocolVersion());

        // Only sessions found by the index are targeted. For example, with three matches the
        // callback gets count 3 at once, and three one-way filter responses follow later. With
        // zero matches it gets count 0 and nothing is sent.
        final Set<ClientSession> localMatches = sessionIndex.evaluateClientSessions(query);

        final int count = localMatches.size();
        // The count is answered before any request is sent, so the sender learns how many
        // responses to expect.
        callback.respond(new CountOrParserErrors(count));

        sendRequestToFilterLocal(session, request, path, serviceReference, localMatches);
    }

    /**
     * Sends a request to each matching session and relays each outcome to the sender as a filter response.
     */
    protected final void sendRequestToFilterLocal(
            InternalClient session,
            MessagingClientFilterSendRequest request,
            final String path,
            final OneWayServiceReference<FilterResponse> serviceReference,
            Set<ClientSession> matches) {

        // One request object, built from the filter request's path, data type and bytes, is shared
        // by every recipient.
        final MessagingSendRequest sendRequest =
                new MessagingSendRequest(path, request.getDataType(), request.getRequest());

        final List<CompletableFuture<MessagingResponse>> resultList = matches
                .stream()
                .map(client -> {
                    // Each matching session is reached through its own service wiring.
                    final CompletableFuture<MessagingResponse> result =
                            client.getServiceWiring().getServiceLocator()
                                    .obtainService(CommonServices.MESSAGING_SEND)
                                    .sendCommand(sendRequest, identity());

                    // A success becomes a FilterResponse holding the reply. A failure seen by
                    // exceptionally is normally a CompletionException, so its cause is mapped to
                    // an ErrorReason. Either way, the outcome is sent one-way to the filter
                    // sender.
                    result.thenApply(response -> successResponse(request, client, response))
                            .exceptionally(ex -> errorResponse(
                                    request,
                                    client,
                                    serviceExceptionToErrorReason(ex.getCause())))
                            .thenAccept(filterResponse -> serviceReference.sendOneWay(session, filterResponse));

                    // The original future is returned rather than the derived chain, so the shared
                    // timeout cancels the sends themselves.
                    return result;
                })
                .collect(toList());

        // A single timeout covers all recipients and cancels every future still outstanding when
        // it fires.
        final Cancellable timeout =
                supervisor.scheduleTimeout(
                        now -> resultList.forEach(future -> future.cancel(true)),
                        OUTBOUND_REQUEST_TIMEOUT, MILLISECONDS);

        // allOf completes normally only when every future does, so thenRun cancels the timeout
        // only then; if any send failed, the timeout stays scheduled and its cancel calls do
        // nothing to futures that are already done. With no matches the array is empty, allOf
        // completes at once and the timeout is cancelled immediately.
        CompletableFuture
                .allOf(resultList.toArray(new CompletableFuture<?>[0]))
                .thenRun(timeout::cancel);
    }

    /**
     * Checks the send to message handler permission for the path.
     *
     * @param path the path to check
     * @return the path
     */
    protected static String checkMessageHandlerAccess(
            @PathPermissions({ SEND_TO_MESSAGE_HANDLER }) String path) {
        // The path is returned unchanged so callers can check and assign it in one expression.
        AccessControl.check(SEND_TO_MESSAGE_HANDLER_PERMISSIONS, path);
        return path;
    }

    /**
     * Checks the send to session permission for the path.
     *
     * @param path the path to check
     * @return the path
     */
    protected static String checkSendToSessionAccess(
            @PathPermissions({ SEND_TO_SESSION }) String path) {
        AccessControl.check(SEND_TO_SESSION_PERMISSIONS, path);
        return path;
    }

    /**
     * These constants are declared after the methods that use them, but static initialisation
     * finishes before any method can run, so they are set by the time any check uses them.
     */
    private static final ImmutableEnumSet SEND_TO_MESSAGE_HANDLER_PERMISSIONS =
            ImmutableEnumSet.of(SEND_TO_MESSAGE_HANDLER);

    private static final ImmutableEnumSet SEND_TO_SESSION_PERMISSIONS =
            ImmutableEnumSet.of(SEND_TO_SESSION);

    /**
     * @param request the request
     * @param client the client
     * @param response the response
     * @return message
     */
    protected static FilterResponse successResponse(
            MessagingClientFilterSendRequest request,
            ClientSession client,
            MessagingResponse response) {
        // The conversation id from the original filter request lets the sender match this response
        // to its send, and the session id says which recipient replied.
        return new FilterResponse(request.getConversationId(), client.getSessionId(), response);
    }

    /**
     * @param request the request
     * @param client the client
     * @param errorReason the error
     * @return error
     */
    protected static FilterResponse errorResponse(
            MessagingClientFilterSendRequest request,
            ClientSession client,
            ErrorReason errorReason) {
        // Same as successResponse, but it carries the mapped error reason in place of a reply.
        return new FilterResponse(request.getConversationId(), client.getSessionId(), errorReason);
    }
}
