/*
 * Server-side session object that takes one client session through its whole connection life
 * cycle. That life cycle covers the first connection, loss of a connection with a timed wait for
 * reconnection, reconnection or failover onto this server, and closing. After construction, every
 * state change goes through casState, which swaps the volatile state under the object's monitor,
 * runs session event notifications inside the lock and lifecycle notifications after it. Property
 * changes from identity, roles, explicit updates and reconnect data all go through
 * transformSessionProperties, which re-registers the properties in the session index and reports
 * whether subscriptions must be re-evaluated. Outbound traffic, message recovery and topic
 * selections are delegated to the multiplexer client, while inbound messages, closes and channel
 * loss are processed on the inbound thread keyed by the session id.
 */
package com.dortaria.diffusion.clients.impl;

import com.googlecode.cqengine.query.Query;
import com.googlecode.cqengine.query.option.QueryOptions;
import com.dortaria.diffusion.api.config.ConnectorConfig;
import com.dortaria.diffusion.api.internal.connection.ClientType;
import com.dortaria.diffusion.api.internal.connection.InternalConnectionType;
import com.dortaria.diffusion.client.features.Topics;
import com.dortaria.diffusion.client.info.ClientInfo;
import com.dortaria.diffusion.client.session.SessionClosedException;
import com.dortaria.diffusion.client.session.impl.SessionLockAcquisition;
import com.dortaria.diffusion.client.topics.TopicSelection;
import com.dortaria.diffusion.client.types.Credentials;
import com.dortaria.diffusion.client.types.GlobalPermission;
import com.dortaria.diffusion.client.types.PathPermission;
import com.dortaria.diffusion.clients.ClientCloseReason;
import com.dortaria.diffusion.clients.ClientSession;
import com.dortaria.diffusion.clients.properties.SessionIndex;
import com.dortaria.diffusion.clients.properties.SessionProperties;
import com.dortaria.diffusion.clients.token.SessionToken;
import com.dortaria.diffusion.collections.ImmutableEnumSet;
import com.dortaria.diffusion.collections.ImmutableSet;
import com.dortaria.diffusion.command.commands.ping.PingRequest;
import com.dortaria.diffusion.command.commands.ping.PingResponse;
import com.dortaria.diffusion.command.sender.ServiceReference;
import com.dortaria.diffusion.command.sender.ServiceWiring;
import com.dortaria.diffusion.command.services.definition.CommonServices;
import com.dortaria.diffusion.comms.connection.ConnectionInfo;
import com.dortaria.diffusion.comms.connection.ProtocolVersion;
import com.dortaria.diffusion.comms.connection.request.ReconnectionRequest;
import com.dortaria.diffusion.comms.connection.response.ConnectionResponse;
import com.dortaria.diffusion.comms.connection.response.ResponseCode;
import com.dortaria.diffusion.comms.connection.server.InboundHandshake;
import com.dortaria.diffusion.comms.http.HTTPMessageChannel;
import com.dortaria.diffusion.conversation.ConversationId;
import com.dortaria.diffusion.http.InternalHTTPRequest;
import com.dortaria.diffusion.io.nio.NetworkChannel;
import com.dortaria.diffusion.io.nio.NonBlockingWritableNetworkChannel;
import com.dortaria.diffusion.journal.action.ActionType;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.message.AbortNotificationMessage;
import com.dortaria.diffusion.message.CloseRequestMessage;
import com.dortaria.diffusion.message.Message;
import com.dortaria.diffusion.message.MessageChannel;
import com.dortaria.diffusion.message.MessageChannelClosedReason;
import com.dortaria.diffusion.message.MessageChannelListener;
import com.dortaria.diffusion.message.ParseMessageException;
import com.dortaria.diffusion.message.ServiceMessage;
import com.dortaria.diffusion.messagechannel.MessageChannelFactory;
import com.dortaria.diffusion.messagechannel.ServerSessionMessageChannelListener;
import com.dortaria.diffusion.messagequeue.OutboundQueueConfiguration;
import com.dortaria.diffusion.multiplexer.MultiplexerState;
import com.dortaria.diffusion.server.security.authorisation.annotations.GlobalPermissions;
import com.dortaria.diffusion.server.security.authorisation.annotations.PathPermissions;
import com.dortaria.diffusion.server.security.authorisation.enforcement.AccessControl;
import com.dortaria.diffusion.server.security.authorisation.enforcement.CurrentPrincipal;
import com.dortaria.diffusion.session.impl.InternalSessionId;
import com.dortaria.diffusion.session.impl.SessionIdImpl;
import com.dortaria.diffusion.statistics.metriccollectors.SessionMetrics;
import com.dortaria.diffusion.threads.InboundThreadOnly;
import com.dortaria.diffusion.threads.MultiplexerOnly;
import com.dortaria.diffusion.time.SystemTime;
import com.dortaria.diffusion.timeout.Cancellable;
import com.dortaria.diffusion.topics.Topic;
import com.dortaria.diffusion.topics.selections.InternalTopicSelection;
import com.dortaria.diffusion.topics.selections.ScopedTopicSelections;
import com.dortaria.diffusion.topics.selectors.InternalTopicSelector;
import com.dortaria.diffusion.topics.selectors.ServerTopicSelectorParser;
import com.dortaria.diffusion.utils.PropertyUtils;
import com.dortaria.diffusion.utils.ServerPropertyUtils;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.CompletionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicIntegerFieldUpdater;
import java.util.function.BiConsumer;
import java.util.function.Function;

import net.jcip.annotations.GuardedBy;

import org.slf4j.Logger;

/**
 * An implementation of {@link ClientSession}
 *
 */
class ClientImpl implements
    ClientPackageInterface,
    ServerSessionMessageChannelListener,
    ServerMultiplexerClientCallbacks {
    private static final Logger LOG = I18nLogger.getLogger(ClientImpl.class);
    /**
     * Permission set demanded by canModifySession when the caller is not this session itself.
     */
    private static final ImmutableEnumSet<GlobalPermission> MODIFY_SESSION_PERMISSIONS =
        ImmutableEnumSet.of(GlobalPermission.MODIFY_SESSION);
    /**
     * Default options shared by every query match in the query-driven setSessionProperties.
     */
    private static final QueryOptions QUERY_OPTIONS = new QueryOptions();

    private final ClientContext context;
    private final ConnectorContext connectorContext;
    private final PackageServerMultiplexerClient multiplexerClient;
    private final InternalSessionId sessionId;
    private final ServiceWiring serviceWiring;
    private final ConnectionInfo connectionInfo;

    /**
     * Read without locking; written only inside casState while holding this object's monitor, so a
     * compare and swap on it is atomic against other transitions and property changes.
     */
    @GuardedBy("Writes guarded by this")
    private volatile State state;

    /**
     * Pending timer that closes the session if no reconnection arrives; null when no timer is
     * scheduled. Replaced in awaitReconnectionOrClose and cleared by cancelCloseTask.
     */
    @GuardedBy("this")
    private Cancellable theFutureClose = null;

    /**
     * Empty until initialiseProperties or changeIdentity assigns the $Principal property value.
     */
    private volatile String principal = "";
    /**
     * Null until the first replaceSessionToken call, which is the only writer.
     */
    @GuardedBy("Writes guarded by this")
    private volatile SessionToken sessionToken;
    /**
     * Zero when no system ping is outstanding; otherwise the wall-clock time in milliseconds at
     * which checkConnection sent the outstanding ping.
     */
    private volatile long pendingSystemPing = 0L;
    private volatile Set<String> assignedRoles = ImmutableSet.empty();
    private volatile SessionProperties theSessionProperties = SessionIndex.EMPTY_SESSION_PROPERTIES;
    /**
     * Count of messages received from the client, advanced once per messageReceived;
     * completeReconnection expects the client to resume at this value plus one.
     */
    private volatile int lastClientSequence = 0;
    /**
     * Used for lazySet, so the per-message increment is an ordered but relaxed write.
     */
    private static final AtomicIntegerFieldUpdater<ClientImpl> LAST_CLIENT_SEQUENCE =
            AtomicIntegerFieldUpdater.newUpdater(ClientImpl.class, "lastClientSequence");

    /**
     * Current channel to the client; null before the connection completes, while waiting for or
     * performing a reconnection, and after close.
     */
    private volatile MessageChannel messageChannel;

    /**
     * Starts as the global session metrics from the client context; setSessionMetrics swaps it and
     * passes the new one to the multiplexer.
     */
    @GuardedBy("writes guarded by this; never null")
    private volatile SessionMetrics metrics;

    /**
     * Construct a FOS session.
     *
     * @param originalDetails {@link ClientInfo} to look up a {@link State#FAILING_OVER} session
     * @param connectorContext {@link ConnectorContext}
     * @param clientContext {@link ClientContext}
     * @param connectionInfo {@link ConnectionInfo}
     * @param multiplexerClientFactory {@link ClientFactory.ServerMultiplexerClientFactory}
     * @return the session
     */
    static ClientImpl createForFailover(
        ClientInfo originalDetails,
        ConnectorContext connectorContext,
        ClientContext clientContext,
        ClientFactory.ServerMultiplexerClientFactory multiplexerClientFactory,
        ConnectionInfo connectionInfo) {
        // The recovered session starts from the properties of the session on the original server,
        // including its $SessionId, so it keeps the same id.
        final Map<String, String> sessionProperties = originalDetails.getSessionProperties();
        final ClientImpl result = new ClientImpl(sessionProperties,
            connectionInfo,
            connectorContext,
            clientContext,
            multiplexerClientFactory,
            State.FAILING_OVER);
        // Properties are registered only after the constructor returns, so the session index is
        // given a fully constructed session.
        result.initialiseProperties(sessionProperties);
        return result;
    }

    /**
     * Construct a session.
     *
     * @param sessionProperties the initial session properties
     * @param connectionInfo {@link ConnectionInfo}
     * @param connectorContext {@link ConnectorContext}
     * @param clientContext {@link ClientContext}
     * @param multiplexerClientFactory {@link ClientFactory.ServerMultiplexerClientFactory}
     * @return the session
     */
    static ClientImpl create(
        ConnectorContext connectorContext,
        ClientContext clientContext,
        ClientFactory.ServerMultiplexerClientFactory multiplexerClientFactory,
        ConnectionInfo connectionInfo,
        Map<String, String> sessionProperties) {
        // A new session waits in CONNECTING until completeConnection moves it to CONNECTED.
        final ClientImpl result = new ClientImpl(sessionProperties,
            connectionInfo,
            connectorContext,
            clientContext,
            multiplexerClientFactory,
            State.CONNECTING);
        result.initialiseProperties(sessionProperties);
        return result;
    }

    /**
     * Constructor.
     *
     * @param sessionProperties the initial session properties
     * @param connectionInfo the {@link ConnectionInfo} for the client session
     * @param connectorContext the {@link ConnectorContext} that handles this session
     * @param clientContext the {@link ClientContext} that handles this session
     * @param multiplexerClientFactory a factory for creating an {@link PackageServerMultiplexerClient}
     * @param initialState the initial state of the session
     */
    protected ClientImpl(
        Map<String, String> sessionProperties,
        ConnectionInfo connectionInfo,
        ConnectorContext connectorContext,
        ClientContext clientContext,
        ClientFactory.ServerMultiplexerClientFactory multiplexerClientFactory,
        State initialState) {
        // The session id comes from the $SessionId entry of the initial properties rather than
        // being generated here.
        this.sessionId = SessionIdImpl.parseString(sessionProperties.get("$SessionId"));
        this.context = clientContext;
        this.connectorContext = connectorContext;
        state = initialState;
        this.connectionInfo = connectionInfo;
        // The service wiring is created around this session; sendPing later obtains the system
        // ping service through it.
        this.serviceWiring = context.getServiceWiringFactory().createServiceWiring(this);
        final SessionMetrics metrics = context.getGlobalSessionMetrics();
        this.metrics = metrics;
        final ConnectorConfig connectorConfig = connectorContext.getConfiguration();
        // The multiplexer is given a recovery buffer sized from the reconnect configuration and
        // the same metrics instance this session starts with.
        multiplexerClient =
            multiplexerClientFactory.createMultiplexerClient(
                this,
                connectorConfig,
                connectorContext.getQueueConfiguration(),
                connectorConfig.getReconnect().getRecoveryBufferSize(),
                new ClientMessageQueueCallbacks(this),
                metrics);
    }

    /**
     * @return the {@link PackageServerMultiplexerClient}.
     */
    @Override
    public PackageServerMultiplexerClient getMultiplexerClient() {
        return multiplexerClient;
    }

    /**
     * Initializes the properties.
     *
     * @param sessionProperties the session properties to initialize
     */
    protected final void initialiseProperties(Map<String, String> sessionProperties) {
        // Principal and roles are cached in fields, so getPrincipal and getAssignedRoles read them
        // without going through the property map.
        this.principal = sessionProperties.get("$Principal");
        this.assignedRoles = PropertyUtils.stringToSet(sessionProperties.get("$Roles"));
        this.theSessionProperties = registerSessionProperties(sessionProperties);
    }

    @Override
    public final ResponseCode startReconnection() {
        // Both transitions are tried in order and the first that matches the current state wins. A
        // client that reconnects while the server still sees it CONNECTED has its old channel
        // closed first. A session already waiting for reconnection has its close timer cancelled
        // so it is not closed mid-reconnection.
        try (CurrentPrincipal.RestoreAuthentication restore = withSessionSecurityContext()) {
            if (casState(State.CONNECTED, State.RECONNECTING)) {
                closeMessageChannelForReconnect();
                return ResponseCode.OK;

            } else if (casState(State.AWAITING_RECONNECTION, State.RECONNECTING)) {
                cancelCloseTask();
                return ResponseCode.OK;
            }
        }

        // Any other state is refused: a closing or closed session reports UNKNOWN_SESSION, every
        // other state CONNECTION_PROTOCOL_ERROR.
        return getState().toProtocolError();
    }

    @Override
    public final void completeConnection(
        ProtocolVersion negotiatedProtocol,
        InboundHandshake handshake,
        MessageChannelFactory<? super ServerSessionMessageChannelListener> channelFactory) {

        try (CurrentPrincipal.RestoreAuthentication restore = withSessionSecurityContext()) {

            // The state moves to CONNECTED before the handshake and replication are checked, so
            // the open notification and journaling happen here, and later failures close the
            // session from CONNECTED.
            if (!casState(State.CONNECTING, State.CONNECTED)) {
                LOG.debug("Aborting connection, unexpected state: {}", this);
                handshake.respond(
                    ConnectionResponse.createResponse(
                        negotiatedProtocol,
                        getState().toProtocolError()));
                close(
                    ClientCloseReason.ABORTED,
                    new IllegalStateException("Unable to complete connection, incorrect state " + getState()));
                return;
            }

            try {
                // getNow returns at once: a handshake that failed or was cancelled throws here and
                // aborts the connection, while one still pending yields null and the connection
                // carries on.
                handshake.toCompletableFuture().getNow(null);
            } catch (CompletionException | CancellationException e) {
                handshake.respond(
                    ConnectionResponse.createResponse(
                        negotiatedProtocol,
                        ResponseCode.CONNECTION_PROTOCOL_ERROR));
                close(ClientCloseReason.ABORTED, e);
                return;
            }

            // The channel is published only once the replication strategy has created the session;
            // until then messageChannel stays null and checkConnection does nothing.
            context.getSessionReplicationStrategy()
                .createSession(toClientInfo(), handshake)
                .thenAccept(x -> {
                    try (CurrentPrincipal.RestoreAuthentication restore2 = withSessionSecurityContext()) {
                        final ConnectorConfig connectorConfiguration = connectorContext.getConfiguration();
                        setMessageChannel(
                            channelFactory,
                            handshake,
                            ConnectionResponse.createConnectionResponse(
                                negotiatedProtocol,
                                getSessionId(),
                                getSessionToken(),
                                connectorConfiguration.getSystemPingFrequency(),
                                connectorConfiguration.getMaximumMessageSize()));

                        LOG.debug("{} connected.", this);
                    }
                }).exceptionally(ex -> {
                    // A failed replication answers the handshake with a protocol error and aborts
                    // the session, which is already CONNECTED by this point.
                    handshake.respond(ConnectionResponse.createResponse(
                        negotiatedProtocol,
                        ResponseCode.CONNECTION_PROTOCOL_ERROR));
                    close(ClientCloseReason.ABORTED, ex);
                    return null;
                });
        }
    }

    @Override
    public final void completeReconnection(
        String remoteIPAddress,
        ReconnectionRequest reconnectionRequest,
        InboundHandshake handshake,
        MessageChannelFactory<? super ServerSessionMessageChannelListener> channelFactory,
        ClientInfo oldClientInfo) {

        try (CurrentPrincipal.RestoreAuthentication restore = withSessionSecurityContext()) {
            final ProtocolVersion protocol = reconnectionRequest.getProtocolVersion();
            // Example: if 10 messages were received from the client before the disconnect, the
            // client must be able to resend from sequence 11.
            final int requiredClientSequence = lastClientSequence + 1;

            final State entryState = getState();
            // A FAILING_OVER session was built by createForFailover; its topic selections come
            // from the replication strategy rather than from local state.
            if (entryState == State.FAILING_OVER) {
                final Optional<ScopedTopicSelections> recoveredSelections =
                    context.getSessionReplicationStrategy()
                        .recover(new ClientInfo(
                            getSessionToken(),
                            connectionInfo,
                            theSessionProperties.getAllProperties()),
                            oldClientInfo);
                // The failover notifier runs inside casState under the lock, so the property
                // update is ordered with the state change. The client is told
                // RECONNECTED_WITH_MESSAGE_LOSS, and selections are restored after the channel is
                // set.
                if (recoveredSelections.isPresent() &&
                    casState(
                        State.FAILING_OVER,
                        State.CONNECTED,
                        (o, n, c) ->
                            notifySessionPropertiesAfterReconnectionOrFailover(
                                oldClientInfo,
                                context.getSessionEventNotifier()::onSessionFailover,
                                remoteIPAddress))) {

                    setMessageChannel(channelFactory,
                        handshake,
                        ConnectionResponse.createReconnectionResponse(
                            ResponseCode.RECONNECTED_WITH_MESSAGE_LOSS,
                            protocol,
                            getSessionId(),
                            getSessionToken(),
                            connectorContext.getConfiguration().getSystemPingFrequency(),
                            requiredClientSequence));

                    multiplexerClient.recoverSelections(recoveredSelections.get());

                    LOG.debug("{} failed over.", this);
                    return;
                }

                // Reached when nothing was recovered or the state changed concurrently; the client
                // is told the session is unknown and the session is aborted.
                handshake.respond(ConnectionResponse.createResponse(
                    protocol,
                    ResponseCode.UNKNOWN_SESSION));
                LOG.warn("CLIENTS_RECOVERY_FAILED", this);
                close(ClientCloseReason.ABORTED, null);
                return;
            }

            // Only a session put in RECONNECTING by startReconnection can resume. Both directions
            // are checked for gaps before the state changes. When a loss is found, messagesLost
            // has already answered the handshake and closed the session.
            if (entryState == State.RECONNECTING) {
                final int lastServerSequence = reconnectionRequest.lastServerSequence();
                if (messagesLost(reconnectionRequest.availableClientSequence(),
                    requiredClientSequence,
                    multiplexerClient.getAvailableSequence(),
                    lastServerSequence + 1,
                    handshake,
                    protocol)) {
                    return;
                }

                // Single-element array so the lambda run by casState can hand back whether the
                // reconnect changed any property.
                final boolean[] propertiesChanged = { false };

                if (casState(
                    State.RECONNECTING,
                    State.CONNECTED,
                    (o, n, c) ->
                        propertiesChanged[0] =
                            notifySessionPropertiesAfterReconnectionOrFailover(
                                            oldClientInfo,
                                            context.getSessionEventNotifier()::onSessionReconnect,
                                            remoteIPAddress))) {
                    // Outbound recovery starts from the last server sequence the client reported
                    // receiving, and is set up before the new channel is handed to the
                    // multiplexer.
                    multiplexerClient.onReconnectedRecoverMessages(lastServerSequence);

                    setMessageChannel(channelFactory,
                        handshake,
                        ConnectionResponse.createReconnectionResponse(
                            ResponseCode.RECONNECTED,
                            protocol,
                            getSessionId(),
                            getSessionToken(),
                            connectorContext.getConfiguration().getSystemPingFrequency(),
                            requiredClientSequence));

                    // Subscriptions depend on properties, so a changed connection value such as a
                    // new $ClientIP triggers re-evaluation; otherwise it is skipped.
                    if (propertiesChanged[0]) {
                        multiplexerClient.reevaluateSubscriptions(this);
                    }

                    LOG.debug("{} reconnected.", this);
                    return;
                }
            }

            // Also reached when RECONNECTING was left concurrently; the response uses the state
            // seen on entry, while the exception message uses the current one.
            handshake.respond(ConnectionResponse.createResponse(protocol, entryState.toProtocolError()));
            close(
                ClientCloseReason.ABORTED,
                new IllegalStateException("Unable to complete reconnection, incorrect state " + getState()));
        }
    }

    /**
     * Rebuilds the properties from the pre-disconnect snapshot in oldInfo, overwriting the
     * connection-dependent entries with values for the new connection. The notifier is called in
     * both outcomes: with the unchanged instance when nothing differs, or through
     * newSessionProperties with the changed values. Returns true only when a new properties
     * instance was stored.
     */
    private boolean notifySessionPropertiesAfterReconnectionOrFailover(
        final ClientInfo oldInfo,
        BiConsumer<Map<String, String>, SessionProperties> notifier,
        String remoteIPAddress) {
        return transformSessionProperties(
            (old) -> {
                final Map<String, String> oldProperties = oldInfo.getSessionProperties();
                // Starting from oldInfo rather than the current properties means the comparison is
                // against the session as it was before the connection changed.
                final Map<String, String> newProperties = new HashMap<>(oldProperties);
                newProperties.put("$ClientIP", remoteIPAddress);
                final InternalConnectionType connectionType = getConnectionType();
                newProperties.put("$ClientType", connectionType.getClientType().toString());
                newProperties.put("$Connector", connectorContext.getConfiguration().getName());
                newProperties.put("$Transport", connectionType.getTransportType().toString());
                newProperties.put("$ServerName", context.getServerName());
                final Map<String, String> oldValues = ServerPropertyUtils.diffSessionProperties(
                    oldProperties,
                    newProperties);
                if (oldValues.isEmpty()) {
                    notifier.accept(oldProperties, old);
                    return old;
                }
                return newSessionProperties(notifier, oldValues, newProperties);
            });
    }

    /**
     * Each direction compares the first sequence the sender reports as available with the sequence
     * the receiver needs next; a positive difference is logged as the number of lost messages,
     * answers the handshake with a failure and aborts the session.
     */
    private boolean messagesLost(int availableInbound,
        int requiredInbound,
        int availableOutbound,
        int requiredOutbound,
        InboundHandshake handshake,
        ProtocolVersion protocol) {

        LOG.trace("messagesLost({}, {}, {}, {})",
            availableInbound,
            requiredInbound,
            availableOutbound,
            requiredOutbound);

        // Inbound example: 11 required and the client able to supply from 13 gives a loss of 2, so
        // reconnection fails; supplying from 11 or lower gives 0 or less and passes.
        final int inboundLoss = availableInbound - requiredInbound;
        if (inboundLoss > 0) {
            handshake.respond(ConnectionResponse.createResponse(
                protocol,
                ResponseCode.RECONNECTION_FAILED_MESSAGE_LOSS));
            LOG.info("CLIENTS_RECONNECT_LOST_INBOUND_MESSAGES", inboundLoss, this);
            close(ClientCloseReason.ABORTED, null);
            return true;
        }

        // Outbound example: the client last received sequence 7, so 8 is required; an available
        // sequence of 5 gives -3 and passes, one of 10 gives 2 and fails.
        final int outboundLoss = availableOutbound - requiredOutbound;
        if (outboundLoss > 0) {
            handshake.respond(ConnectionResponse.createResponse(
                protocol,
                ResponseCode.RECONNECTION_FAILED_MESSAGE_LOSS));
            LOG.info("CLIENTS_RECONNECT_LOST_OUTBOUND_MESSAGES", outboundLoss, this);
            close(ClientCloseReason.ABORTED, null);
            return true;
        }

        return false;
    }

    /**
     * Creates the new channel, lets the handshake write the connection response into it, and only
     * then publishes the channel and hands the formatted response to the multiplexer.
     */
    private void setMessageChannel(
        MessageChannelFactory<? super ServerSessionMessageChannelListener> channelFactory,
        InboundHandshake handshake,
        ConnectionResponse connectionResponse) {
        final MessageChannel channel = channelFactory.create(
            connectionInfo,
            multiplexerClient,
            this,
            connectorContext.getConfiguration().getMaximumMessageSize());

        final ByteBuffer formattedResponse;
        try {
            formattedResponse = handshake.complete(
                connectionResponse,
                channel,
                connectorContext.getQueueConfiguration().getMaximumQueueSize());
        } catch (IOException ex) {
            // If the response cannot be formatted, the session is aborted and messageChannel is
            // left as it was.
            close(ClientCloseReason.ABORTED, ex);
            return;
        }
        // The handshake request counts as inbound bytes without counting as a message, and the
        // bytes remaining in the response buffer count as outbound.
        updateInboundStatistics(0, 0, handshake.getRequestBytes());
        updateOutboundStatistics(formattedResponse.remaining());
        // Published before the multiplexer takes over the channel with the formatted response.
        messageChannel = channel;
        multiplexerClient.completeConnection(channel, formattedResponse);
    }

    @Override
    public final String getClientID() {
        return getSessionId().toString();
    }

    @Override
    public final InternalSessionId getSessionId() {
        return sessionId;
    }

    @Override
    public final synchronized SessionToken replaceSessionToken(SessionToken newToken) {
        // Synchronized so concurrent replacements each get back the token they displaced; a null
        // token fails when assertions are enabled.
        assert newToken != null : "The session token should not be explicitly set to null";
        final SessionToken old = sessionToken;
        sessionToken = newToken;
        return old;
    }

    @Override
    public final SessionToken getSessionToken() {
        return sessionToken;
    }

    @Override
    public final ProtocolVersion getProtocolVersion() {
        return connectionInfo.getProtocolVersion();
    }

    @Override
    public final InternalConnectionType getConnectionType() {
        return connectionInfo.getConnectionType();
    }

    @Override
    public final boolean isConnected() {
        return getState() == State.CONNECTED;
    }

    @Override
    public final boolean isAwaitingReconnection() {
        return getState() == State.AWAITING_RECONNECTION;
    }

    @Override
    public final String getRemoteAddress() {
        // Reads the $ClientIP property, which reconnection and failover overwrite with the new
        // remote address.
        return theSessionProperties.getProperty("$ClientIP");
    }

    @Override
    public final String getConnectorName() {
        return connectorContext.getConfiguration().getName();
    }

    @Override
    public final void requestChangePrincipal(
        String newPrincipal,
        Credentials credentials,
        ClientSession.ChangePrincipalResult callback) {
        // Passes no proposed properties, unlike reauthenticate.
        context.getChangePrincipalValidator()
            .validateChangePrincipal(callback, this, newPrincipal, credentials, Collections.emptyMap());
    }

    @Override
    public final CompletionStage<Boolean> reauthenticate(
        String newPrincipal,
        Credentials credentials,
        Map<String, String> proposedProperties) {
        // Adapts the validator's callback into a future that is completed only by accepted, with
        // true, or rejected, with false.
        final CompletableFuture<Boolean> result = new CompletableFuture<>();
        context.getChangePrincipalValidator().validateChangePrincipal(
            new ClientSession.ChangePrincipalResult() {
                @Override
                public void accepted() {
                    result.complete(true);
                }

                @Override
                public void rejected() {
                    result.complete(false);
                }
            },
            this,
            newPrincipal,
            credentials,
            proposedProperties);
        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void changeIdentity(final Map<String, String> authenticationResult) {
        // authenticationResult becomes the whole new property map rather than being merged into
        // the current one. Principal and roles are updated inside the lock even when no property
        // differs. Subscriptions are re-evaluated only when a new properties instance was stored.
        if (transformSessionProperties((old) -> {
            final Map<String, String> oldProperties = old.getAllProperties();

            principal = authenticationResult.get("$Principal");
            assignedRoles = PropertyUtils.stringToSet(authenticationResult.get("$Roles"));

            final Map<String, String> oldValues = ServerPropertyUtils.diffSessionProperties(
                oldProperties,
                authenticationResult);
            if (oldValues.isEmpty()) {
                return old;
            }
            return newSessionProperties(
                context.getSessionEventNotifier()::onSessionUpdate,
                oldValues,
                authenticationResult);
        })) {
            multiplexerClient.reevaluateSubscriptions(this);
        }
    }

    /**
     * NON-THREAD SAFE method to update core properties of the session. It must be called while holding the session
     * lock, for example through {@code transformSessionProperties(Function)}.
     *
     * @param notifier                functional interface to notify changes
     * @param oldValues               the changing property values
     * @param newProperties           the transformed properties
     * @return the new properties
     */
    private SessionProperties newSessionProperties(BiConsumer<Map<String, String>, SessionProperties> notifier,
                                                   Map<String, String> oldValues,
                                                   Map<String, String> newProperties) {
        // Registration happens first, so the notifier and replication receive the instance
        // returned by the session index.
        final SessionProperties newSessionProperties = registerSessionProperties(newProperties);
        notifier.accept(oldValues, newSessionProperties);
        context.getSessionReplicationStrategy().updateSessionProperties(this, newProperties);
        return newSessionProperties;
    }

    @Override
    public final String getPrincipal() {
        return principal;
    }

    @Override
    public final Set<String> getAssignedRoles() {
        return assignedRoles;
    }

    /**
     * @return the message channel.
     */
    @Override
    public final MessageChannel getMessageChannel() {
        return messageChannel;
    }

    @Override
    public final void removeTopicNotificationListener(ConversationId cid) {
        multiplexerClient.removeTopicNotificationListener(cid);
    }

    @GlobalPermissions(expression = "canModifySession()")
    @PathPermissions(value = PathPermission.SELECT_TOPIC, path = "$2.getPathPrefix()")
    @Override
    public final void addTopicNotificationSelection(
        ConversationId cid, InternalTopicSelector selector) {
        // Two checks: SELECT_TOPIC on the selector's path prefix, then MODIFY_SESSION unless the
        // caller is this session, matching the annotations.
        AccessControl.check(selectTopicPermissionsAdd, selector.getPathPrefix());
        AccessControl.check(canModifySession());
        multiplexerClient.addTopicNotificationSelection(cid, selector);
    }

    @GlobalPermissions(expression = "canModifySession()")
    @PathPermissions(value = PathPermission.SELECT_TOPIC, path = "$2.getPathPrefix()")
    @Override
    public final void removeTopicNotificationSelection(
        ConversationId cid, InternalTopicSelector selector) {
        // Removing a notification selection needs the same two checks as adding one.
        AccessControl.check(selectTopicPermissionsRemove, selector.getPathPrefix());
        AccessControl.check(canModifySession());
        multiplexerClient.removeTopicNotificationSelection(cid, selector);
    }

    @GlobalPermissions(expression = "canModifySession()")
    @PathPermissions(value = PathPermission.SELECT_TOPIC, path = "$1.getPathPrefix()")
    @Override
    public final void subscribe(InternalTopicSelector selector, String scope, Runnable onSubscribed) {
        // Same two checks as for notification selections; missing topics met while subscribing are
        // reported through the context's missing topic notifier factory.
        AccessControl.check(selectTopicPermissionsSubscribe, selector.getPathPrefix());
        AccessControl.check(canModifySession());
        multiplexerClient.addSelection(
            selector,
            scope,
            context.getMissingTopicNotifierFactory(),
            onSubscribed);
    }

    @GlobalPermissions(expression = "canModifySession()")
    @Override
    public final void unsubscribe(InternalTopicSelector selector, String scope, Topics.UnsubscribeReason reason) {
        // Unsubscribing needs no path permission, only the session modification check.
        AccessControl.check(canModifySession());
        multiplexerClient.removeSelection(selector, scope, reason);
    }

    @GlobalPermissions(expression = "canModifySession()")
    @Override
    public final void unsubscribeAllScopes(InternalTopicSelector selector, Topics.UnsubscribeReason reason) {
        AccessControl.check(canModifySession());
        multiplexerClient.removeSelectionFromAllScopes(selector, reason);
    }

    @Override
    public final ImmutableEnumSet<GlobalPermission> canModifySession() {
        // A session acting on itself needs no global permission; any other principal needs
        // MODIFY_SESSION. The annotations on the guarded methods name this same expression.
        return CurrentPrincipal.currentPrincipal() == this ? ImmutableEnumSet.empty() : MODIFY_SESSION_PERMISSIONS;
    }

    @GlobalPermissions(expression = "canModifySession()")
    @Override
    public final boolean close(ClientCloseReason reason, Throwable cause) {
        AccessControl.check(canModifySession());
        // The expected state is whatever is current now; returns false if the session is already
        // closing or another transition wins.
        return completeClose(getState(), reason, cause);
    }

    /**
     * Schedules task to change the state to await a possible reconnection.
     *
     * @param reason the reason for the close
     * @param cause the (optional) cause of the close
     */
    final void awaitReconnectionOrClose(ClientCloseReason reason, Throwable cause) {
        // Read once, so the later compare and swap fails if the state changes in the meantime.
        final State entryState = getState();

        // A reason that cannot be recovered, or a zero or negative reconnect period, closes the
        // session at once without a wait.
        if (!reason.isRecoverable()) {
            completeClose(entryState, reason, cause);
            return;
        }

        final long reconnectionPeriod = getReconnectPeriod();
        if (reconnectionPeriod <= 0L) {
            completeClose(entryState, reason, cause);
            return;
        }

        try (CurrentPrincipal.RestoreAuthentication restore = withSessionSecurityContext()) {
            // A session already waiting or closing is left as is, so repeated losses do not
            // reschedule the timer.
            if (!entryState.isClosingDown()
                && entryState != State.AWAITING_RECONNECTION
                && casState(entryState, State.AWAITING_RECONNECTION)) {
                LOG.debug(
                    "{}: {} keeping alive for {} ms.",
                    this,
                    reason,
                    reconnectionPeriod);

                // The queue is enlarged so outbound messages can build up while no channel exists.
                multiplexerClient.extendQueue(
                    connectorContext.getConfiguration().getReconnect().getMaximumQueueDepth());
                closeMessageChannelForReconnect();
                cancelCloseTask();

                // The timer closes only if the session is still AWAITING_RECONNECTION when it
                // fires; a reconnection that has started moved the state away, so the timer's
                // compare and swap fails.
                synchronized (this) {
                    theFutureClose =
                        context.getTimeoutSupervisor()
                            .scheduleTimeout(
                                (currentTime) ->
                                    completeClose(
                                        State.AWAITING_RECONNECTION,
                                        reason,
                                        cause),
                                reconnectionPeriod,
                                TimeUnit.MILLISECONDS);
                }
                // A ping left pending from the lost connection would otherwise make the first
                // checkConnection after reconnecting treat the client as unresponsive.
                resetPing();
            }
        }
    }

    @Override
    public final long getReconnectPeriod() {
        // Example: the client proposes 60000 ms and the connector keep-alive is 30000 ms, so the
        // session waits 30000 ms.
        return Math.min(
            connectionInfo.getClientProposedReconnectTime(),
            connectorContext.getConfiguration().getReconnect().getKeepAlive());
    }

    /**
     * Synchronized with the scheduling in awaitReconnectionOrClose, so cancelling and replacing
     * the timer do not interleave.
     */
    private synchronized void cancelCloseTask() {
        if (theFutureClose != null) {
            theFutureClose.cancel();
            theFutureClose = null;
        }
    }

    /**
     * Two phases: the move to CLOSING happens at once on the caller's thread and decides which
     * caller wins. The move to CLOSED, removal from the session index and multiplexer clean-up run
     * later on the inbound thread for this session.
     */
    private boolean completeClose(State expectedState, ClientCloseReason reason, Throwable cause) {
        try (CurrentPrincipal.RestoreAuthentication restore = withSessionSecurityContext()) {
            if (expectedState.isClosingDown() || !casState(expectedState, State.CLOSING)) {
                return false;
            }

            context.getCloseLogger().logClosing(this, messageChannel, reason, cause);

            // Stops a pending reconnection timer, whose own close would fail anyway now that the
            // state is CLOSING.
            cancelCloseTask();

            executeInInboundThread(() -> {
                try (CurrentPrincipal.RestoreAuthentication restore2 = withSessionSecurityContext()) {

                    // Fires the close notifications with the reason given to the winning caller.
                    casStateClosed(reason);

                    deregisterFromSessionIndex();
                    LOG.debug("{} closed: {}.", this, reason);
                    // Cleared before clean-up, so readers of the field see null once the session
                    // is closed.
                    messageChannel = null;
                    cleanUpMultiplexerAfterClose(reason);
                }
            });

            return true;
        }
    }

    /**
     * Clean up multiplexer after closing the session
     *
     * @param reason the reason for closing the session
     */
    protected void cleanUpMultiplexerAfterClose(ClientCloseReason reason) {
        // Protocol 10 and above get an abort notification; older clients only have their channel
        // closed, with a no-op completion callback.
        final ProtocolVersion protocolVersion = getProtocolVersion();
        if (protocolVersion.isAtLeast(ProtocolVersion.PROTOCOL_10_VERSION)) {
            unregisterAndSendAbort(AbortNotificationMessage.INSTANCE);
        } else {
            multiplexerClient.closeMessageChannelAndUnregister(() -> {
            });
        }
    }

    /**
     * The field is cleared first and the listener removed, so the closing channel is not handled
     * as a connection loss for this session and a reconnection can attach a new one.
     */
    private void closeMessageChannelForReconnect() {
        // the MessageChannel will close after sending any pending messages
        final MessageChannel currentChannel = messageChannel;
        if (currentChannel != null) {
            messageChannel = null;
            currentChannel.removeListener();
            currentChannel.requestLocalClose();
        }
    }

    @Override
    @InboundThreadOnly
    public final void httpReadEOF(NetworkChannel channel) {
        //request input stream interupted before read buffer has been completely
        //filled.
        //if an actual message has been received (and there is a message channel),
        // need to be sure we call onCloseCompleted after the message has been distributed,
        // to allow for possibility to reconnect: dispatch a request to the multiplexer to do this
        // in multiplexer thread.
        final MessageChannel currentChannel = messageChannel;
        // The channel is captured first, so the completion callback targets the channel present at
        // EOF even if the field changes before the multiplexer runs it. Nothing is done when there
        // is no channel.
        if (currentChannel != null) {
            multiplexerClient.execute(
                () -> channel.nonBlockingCloseInbound(
                    multiplexerClient,
                    () -> currentChannel.onCloseCompleted(MessageChannelClosedReason.CONNECTION_LOST)
                ));
        }
    }

    @Override
    public final void send(Message message) {
        // Outbound messages are always queued through the multiplexer rather than written to the
        // channel directly.
        multiplexerClient.sendMessage(message);
    }

    @Override
    public final void updateInboundStatistics(int messageCount,
        int billedMessageCount,
        int bytesReceived) {
        metrics.updateInboundMessages(
            messageCount,
            billedMessageCount,
            bytesReceived
        );
    }

    @Override
    public final void updateOutboundStatistics(int bytesSent) {
        //Outbound through session thread (of MessageChannel). Stats are updated
        // through multiplexer (which uses MessageChannel asynchronously). We
        // assume sending all the bytes from this updateOutboundStatistics call.
        metrics.updateOutboundMessages(0L, 0L, bytesSent);
    }

    @Override
    @MultiplexerOnly
    public final void messageSendComplete(
        MultiplexerState multiplexerState,
        MessageChannelListener.SendResult result,
        int messages,
        int billedMessages,
        int bytesSent,
        long writeTime) {
        // The multiplexer state and write time are not used here; only the send result and counts
        // are forwarded.
        multiplexerClient.messageSendComplete(
            result, messages, billedMessages, bytesSent);
    }

    @Override
    public final void setQueueNotificationThresholds(int lower, int upper) {
        // The current outbound queue configuration is copied with the new thresholds and applied
        // as a whole.
        final OutboundQueueConfiguration configuration =
            multiplexerClient
                .getConfiguration()
                .withThresholds(lower, upper);
        multiplexerClient.reconfigure(configuration);
    }

    @Override
    public final CompletableFuture<Map<String, List<InternalTopicSelection>>> getTopicSelections() {
        return multiplexerClient.getTopicSelections();
    }

    @Override
    public final boolean isConflating() {
        return multiplexerClient.getConfiguration().isConflationEnabled();
    }

    @GlobalPermissions(GlobalPermission.MODIFY_SESSION)
    @Override
    public final void setConflation(boolean conflate) {
        // Unlike the selection methods, this always requires MODIFY_SESSION, even when the session
        // changes itself.
        AccessControl.check(modifySessionPermissions);
        multiplexerClient.reconfigure(
            multiplexerClient.getConfiguration().withConflation(conflate));
    }

    @Override
    public final void pause() {
        multiplexerClient.setMessageChannelBusy();
    }

    @Override
    public final void unpause() {
        multiplexerClient.setMessageChanelReadyToSend();
    }

    @Override
    public final void checkConnection() {
        final MessageChannel currentChannel = messageChannel;
        // Nothing to check when not CONNECTED or when no channel is attached, for example while
        // the replication strategy is still creating the session.
        if (!isConnected() || currentChannel == null) {
            return;

        } else if (pendingSystemPing > 0L) {
            // The previous ping has not completed by the next check, so the client is treated as
            // unresponsive and the session waits for reconnection or closes.
            awaitReconnectionOrClose(ClientCloseReason.CLIENT_UNRESPONSIVE, null);
        } else {
            // The send time is recorded before sending, so a fast response's reset cannot be
            // overwritten by it.
            pendingSystemPing = SystemTime.currentTimeMillis();
            sendPing();
        }
    }

    /**
     * Send a system ping to the client and reset the pending ping when it
     * completes.
     */
    protected void sendPing() {
        try (CurrentPrincipal.RestoreAuthentication restore = withSessionSecurityContext()) {
            ServiceReference<PingRequest, PingResponse> pingService =
                getServiceWiring().getServiceLocator().obtainService(CommonServices.SYSTEM_PING);
            // The pending ping is cleared whatever the outcome, including a closed session or
            // another failure, so only a ping still unanswered at the next check counts against
            // the client. The callback re-establishes the session's security and log context
            // because it runs when the response completes, outside the enclosing block.
            pingService.sendCommand(PingRequest.PING_REQUEST).whenComplete((response, throwable) -> {
                try (CurrentPrincipal.RestoreAuthentication restore2 =
                    SessionLogContext.withAuthenticatedPrincipalAndSessionLogContext(this)) {
                    if (response != null) {
                        LOG.trace("{}: received system ping response", this);
                    } else if (throwable instanceof SessionClosedException) {
                        LOG.trace("{}: system ping discarded, the session has been closed", this);
                    } else {
                        LOG.trace("{}: system ping discarded", this, throwable);
                    }
                    resetPing();
                }
            });
        }
    }

    /**
     * Set the session to not be waiting for a ping response.
     */
    protected final void resetPing() {
        pendingSystemPing = 0L;
    }

    @InboundThreadOnly
    @Override
    public final void messageReceived(Message message) {
        //relaxed write is ok: LAST_CLIENT_SEQUENCE is just for client info, also, sequence
        //updates are thread confined.
        LAST_CLIENT_SEQUENCE.lazySet(this, lastClientSequence + 1);
        // Every message, whatever its type, has already advanced the sequence, including messages
        // that then close the session.
        try (CurrentPrincipal.RestoreAuthentication restore = withSessionSecurityContext()) {
            handleMessage(message);
        }
    }

    @InboundThreadOnly
    private void handleMessage(Message message) {
        LOG.debug("Message from client {}: {}", this, message);
        // Service messages go to the handler with send as the reply path, and a parse failure
        // closes the session. A close request closes it as closed by the client, and any other
        // message is only logged, leaving the session open.
        if (message instanceof ServiceMessage) {
            try {
                context.getServiceMessageHandler()
                    .handleServiceMessage(
                        this,
                        this::send,
                        (ServiceMessage) message);
            } catch (ParseMessageException parseException) {
                close(ClientCloseReason.INVALID_INBOUND_MESSAGE, parseException);
            }

        } else if (message instanceof CloseRequestMessage) {
            close(ClientCloseReason.CLOSED_BY_CLIENT, null);

        } else {
            LOG.error("Unrecognised message received: {}", message);
        }
    }

    @Override
    public final void messageChannelClosed(MessageChannelClosedReason reason, Throwable cause) {
        // Channel closes are moved to the inbound thread, where the converted reason decides
        // between a reconnection wait and an immediate close.
        executeInInboundThread(
            () -> awaitReconnectionOrClose(convertChannelClosedReason(reason), cause));
    }

    @Override
    public final ServerTopicSelectorParser getSelectorParser() {
        return getClientContext().getTopicSelectorParser();
    }

    /**
     * Schedules an action in the inbound thread.
     *
     * @param action the action to run in the inbound thread.
     */
    private void executeInInboundThread(Runnable action) {
        // Uses inboundThreadAffinityKey, the session id, as the affinity key for the inbound
        // thread pool.
        connectorContext.getInboundThreadPool()
            .execute(inboundThreadAffinityKey(), action::run);
    }

    @Override
    public final void setLastPollRequest(NonBlockingWritableNetworkChannel channel, InternalHTTPRequest request) {
        try (CurrentPrincipal.RestoreAuthentication restore = withSessionSecurityContext()) {
            // The poll request's size is counted as inbound bytes even when it cannot be attached
            // to a channel.
            updateInboundStatistics(0, 0, request.size());

            final MessageChannel currentChannel = messageChannel;
            if (currentChannel != null) {
                try {
                    // Only an HTTP channel can take a poll; for any other channel type the cast
                    // fails and the request is only logged.
                    multiplexerClient.setLastPollRequest(
                        (HTTPMessageChannel) currentChannel,
                        channel,
                        request);
                } catch (ClassCastException e) {
                    // the current message channel is not an HTTP channel
                    LOG.info("HTTP_POLL_INVALID_MESSAGE_CHANNEL", messageChannel);
                }
            }
        }
    }

    @Override
    public final synchronized SessionProperties getSessionProperties() {
        return theSessionProperties;
    }

    @Override
    public final ServiceWiring getServiceWiring() {
        return serviceWiring;
    }

    @Override
    public final ClientContext getClientContext() {
        return context;
    }

    private State getState() {
        return state;
    }

    private boolean casState(final State oldState, final State newState) {
        // Uses onStateChange as the action, with no close reason.
        return casState(oldState, newState, this::onStateChange);
    }

    private boolean casStateClosed(final ClientCloseReason closeReason) {
        // The only route to CLOSED, carrying the close reason to the notifications.
        return casState(State.CLOSING, State.CLOSED, closeReason, this::onStateChange);
    }

    /**
     * Runs inside casState's lock. CONNECTED to AWAITING_RECONNECTION reports a disconnect with
     * the wait flag true, and CONNECTED to CLOSING reports one with false. CONNECTING to CONNECTED
     * reports an open and journals the connection, and CLOSING to CLOSED reports the close.
     * RECONNECTING or FAILING_OVER to CONNECTED fire nothing here.
     */
    private void onStateChange(final State oldState, final State newState, ClientCloseReason closeReason) {
        if (newState == State.CLOSED) {
            context.getSessionEventNotifier().onSessionClose(closeReason, theSessionProperties);
        } else if (oldState == State.CONNECTED) {
            context.getSessionEventNotifier().onSessionDisconnect(
                theSessionProperties,
                newState == State.AWAITING_RECONNECTION);
        } else if (newState == State.CONNECTED && oldState == State.CONNECTING) {
            context.getSessionEventNotifier().onSessionOpen(theSessionProperties);
            context.getActionJournaler().journal(
                ActionType.CLIENT_CONNECTION_ACTION.getId(),
                getDefaultJournableContext(),
                theSessionProperties.getAllProperties(),
                null);
        }
    }

    @Override
    public void journalSessionLockReleased(SessionLockAcquisition sessionLockAcquisition) {
        // Journaling is skipped entirely when the release-lock action is not enabled.
        if (context.getActionJournaler().isJournalerAndActionJournalingEnabled(
            ActionType.RELEASE_SESSION_LOCK_ACTION.getId())) {
            context.getActionJournaler().journal(
                ActionType.RELEASE_SESSION_LOCK_ACTION.getId(),
                getJournableContext(),
                sessionLockAcquisition.getJournableContext(),
                null);
        }
    }

    @Override
    public Map<String, Object> getJournableContext() {
        return context.formatJournableProperties(theSessionProperties);
    }

    Map<String, Object> getDefaultJournableContext() {
        // Four entries, with the capacity sized to match, and the map is returned unmodifiable;
        // the protocol is stored in its byte form.
        final Map<String, Object> journableContext = new HashMap<>(4);
        journableContext.put("id", sessionId.toString());
        journableContext.put("principal", principal);
        journableContext.put("connection_type", getConnectionType());
        journableContext.put("protocol", getProtocolVersion().asByte());
        return Collections.unmodifiableMap(journableContext);
    }

    /**
     * Action performed under the session lock when a state transition succeeds.
     */
    @FunctionalInterface
    private interface CasAction {
        void accept(State oldState, State newState, ClientCloseReason closeReason);
    }

    private boolean casState(final State oldState, final State newState, CasAction action) {
        // CLOSED needs a close reason, so it is reachable only through casStateClosed.
        assert newState != State.CLOSED;
        return casState(oldState, newState, null, action);
    }

    /**
     * Atomically transitions the state of the session from {@code oldState}
     * to {@code newState} if the current state matches {@code oldState}.
     *
     * @param oldState       Expected state of the session prior to updating it
     * @param newState       New state of the session
     * @param closeReason    The {@link ClientCloseReason} when state transitions to {@link State#CLOSED}
     * @param action         An action to perform when the state is successfully transitioned
     * @return true if the state of the session is updated to {@code newState}, otherwise false
     */
    private boolean casState(final State oldState, final State newState, final ClientCloseReason closeReason,
        CasAction action) {
        assert oldState != newState : newState;

        synchronized (this) {
            // A mismatch returns false without running the action or any notification.
            if (state != oldState) {
                return false;
            }

            state = newState;
            // (WARNING!) Confinement: if the action is involved with the asynchronous processing of calls such
            // as journalling, then it MUST NOT manipulate externally-visible state outside the context of the
            // synchronized block. For example, onStateChange() should NOT update any publicly settable state,
            // such as the session properties, as this could lead to nondeterministic ordering of registration
            // and de-registration calls against SessionIndex. Failing this, unregistration (log-out) could occur
            // before registration (log-in).

            action.accept(oldState, newState, closeReason);
        }

        // Logging and lifecycle notifications run after the lock is released, checked in order:
        // closed, then disconnected from CONNECTED, then connected.
        if (isRemoteServerClient()) {
            LOG.info("CLIENTS_REMOTE_CONNECTION_STATE_CHANGED", this, oldState, newState);
        } else {
            LOG.debug("{}: State changed from {} to {}.", this, oldState, newState);
        }
        // So CONNECTED to RECONNECTING notifies a disconnect, and RECONNECTING to CONNECTED
        // notifies a connect.
        if (newState == State.CLOSED) {
            context.getLifecycleNotification().notifyClosed(this, closeReason);
        } else if (oldState == State.CONNECTED) {
            context.getLifecycleNotification().notifyDisconnected(this);
        } else if (newState == State.CONNECTED) {
            context.getLifecycleNotification().notifyConnected(this);
        }

        return true;
    }

    /**
     * Moves made in this class: CONNECTING to CONNECTED; CONNECTED or AWAITING_RECONNECTION to
     * RECONNECTING; RECONNECTING or FAILING_OVER to CONNECTED; any state except CLOSING, CLOSED
     * and AWAITING_RECONNECTION to AWAITING_RECONNECTION; any state except CLOSING and CLOSED to
     * CLOSING; CLOSING to CLOSED.
     */
    protected enum State {
        CONNECTING,
        CONNECTED,
        CLOSING,
        CLOSED,
        AWAITING_RECONNECTION,
        RECONNECTING,
        FAILING_OVER;

        boolean isClosingDown() {
            return this == CLOSED || this == CLOSING;
        }

        /**
         * Used for handshake responses: a closing session is unknown to the client, and any other
         * mismatch is a protocol error.
         */
        ResponseCode toProtocolError() {
            return isClosingDown() ? ResponseCode.UNKNOWN_SESSION : ResponseCode.CONNECTION_PROTOCOL_ERROR;
        }
    }

    /**
     * Permission sets passed to AccessControl.check by the notification selection and subscription
     * methods.
     */
    private static final ImmutableEnumSet selectTopicPermissionsAdd =
        ImmutableEnumSet.of(PathPermission.SELECT_TOPIC);
    private static final ImmutableEnumSet selectTopicPermissionsRemove =
        ImmutableEnumSet.of(PathPermission.SELECT_TOPIC);
    private static final ImmutableEnumSet selectTopicPermissionsSubscribe =
        ImmutableEnumSet.of(PathPermission.SELECT_TOPIC);

    /**
     * Required unconditionally by setConflation.
     */
    private static final ImmutableEnumSet modifySessionPermissions =
        ImmutableEnumSet.of(GlobalPermission.MODIFY_SESSION);

    private static final boolean permissionsTransformed = true;

    /**
     * Maps the channel's close reason to a session close reason. Read and write errors both become
     * IO_EXCEPTION, both sequence errors become LOST_MESSAGES, and any unlisted value becomes
     * INTERNAL_ERROR. SESSION_UNKNOWN_TO_SERVER fails the assertion when assertions are enabled.
     */
    private static ClientCloseReason convertChannelClosedReason(MessageChannelClosedReason reason) {
        assert MessageChannelClosedReason.SESSION_UNKNOWN_TO_SERVER != reason;

        switch (reason) {
            case CONNECTION_LOST:
                return ClientCloseReason.CONNECTION_LOST;
            case MESSAGE_TOO_LARGE:
                return ClientCloseReason.MESSAGE_TOO_LARGE;
            case READ_ERROR:
            case WRITE_ERROR:
                return ClientCloseReason.IO_EXCEPTION;
            case REMOTE_CLOSE_REQUESTED:
                return ClientCloseReason.CLOSED_BY_CLIENT;
            case LOCAL_CLOSE_REQUESTED:
                return ClientCloseReason.CLOSED_BY_CONTROLLER;
            case SEQUENCE_ERROR_TIMEOUT:
            case SEQUENCE_ERROR_DUPLICATE:
                return ClientCloseReason.LOST_MESSAGES;
            case MESSAGE_QUEUE_LIMIT_REACHED:
                return ClientCloseReason.MESSAGE_QUEUE_LIMIT_REACHED;
            case MESSAGES_LOST:
                return ClientCloseReason.ABORTED;
            default:
                return ClientCloseReason.INTERNAL_ERROR;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final ClientInfo toClientInfo() {
        // The volatile field is read once, so the returned info is built from a single properties
        // snapshot.
        final SessionProperties sessionProperties = theSessionProperties;
        return new ClientInfo(
            getSessionToken(),
            connectionInfo,
            sessionProperties.getAllProperties());
    }

    /**
     * The session id keys inbound-thread work, so every action sent through executeInInboundThread
     * for this session shares one key.
     */
    @Override
    public final Object inboundThreadAffinityKey() {
        return sessionId;
    }

    @Override
    public final Map<String, String> setSessionProperties(
        final Map<String, String> overwriteProperties, List<String> removeProperties) {
        // Collects the changed keys with their previous values; it is returned to the caller even
        // when nothing changed, as an empty map, or when the session is closed.
        final Map<String, String> changes = new HashMap<>();
        if (transformSessionProperties((old) -> {
            final Map<String, String> oldProperties = old.getAllProperties();
            final Map<String, String> newProperties = new HashMap<>(oldProperties);
            // Fixed properties are never removed and only settable properties are overwritten, so
            // a request touching only protected keys yields no change. Removal runs before
            // overwrite, so a settable key named in both lists ends with the overwrite value.
            removeProperties
                .stream()
                .filter(k -> !PropertyUtils.isFixedSessionProperty(k))
                .forEach(newProperties::remove);
            ServerPropertyUtils.updateSessionProperties(
                newProperties,
                overwriteProperties,
                ServerPropertyUtils::isSettableSessionProperty);

            changes.putAll(ServerPropertyUtils.diffSessionProperties(oldProperties, newProperties));
            if (changes.isEmpty()) {
                return old;
            }
            return newSessionProperties(
                context.getSessionEventNotifier()::onSessionUpdate,
                changes,
                newProperties);
        })) {
            multiplexerClient.reevaluateSubscriptions(this);
        }
        return changes;
    }

    @Override
    public final synchronized void setSessionProperties(
        final Query<SessionProperties> parsedQuery,
        final Map<String, String> overwriteProperties,
        List<String> removeProperties) {
        final SessionProperties sessionProperties = theSessionProperties;
        // The whole method holds the lock, so the match and the update see the same properties;
        // the inner call re-enters the same monitor.
        if (parsedQuery.matches(sessionProperties, QUERY_OPTIONS)) {
            setSessionProperties(overwriteProperties, removeProperties);
        }
    }

    @Override
    @MultiplexerOnly
    public final void onSelection(
        String scope, InternalTopicSelector selector, TopicSelection.Type selectionType) {
        // Selections are reported to the replication strategy together with the current session
        // token.
        context
            .getSessionReplicationStrategy()
            .onSelection(sessionId, getSessionToken(), scope, selector, selectionType);
    }

    @Override
    @MultiplexerOnly
    public final void onRemoveSelectionFromAllScopes(InternalTopicSelector selector) {
        context
            .getSessionReplicationStrategy()
            .onRemoveSelectionFromAllScopes(sessionId, getSessionToken(), selector);
    }

    /**
     * All property changes pass through here under the monitor. A transformation signals no change
     * by returning the instance it was given; any other instance is stored. If the session has
     * reached CLOSED, it is removed from the session index, since the transformation may have
     * registered new properties, and false is returned so callers skip re-evaluating
     * subscriptions.
     */
    private synchronized boolean transformSessionProperties(
        final Function<SessionProperties, SessionProperties> transformation) {
        final SessionProperties previous = this.theSessionProperties;
        this.theSessionProperties = transformation.apply(previous);
        if (getState() == State.CLOSED) {
            deregisterFromSessionIndex();
            return false;
        }
        return previous != this.theSessionProperties;
    }

    /**
     * Remote server sessions register a copy whose $ClientType is OTHER, leaving the caller's map
     * unchanged. The value returned by the session index becomes the session's properties object.
     */
    private SessionProperties registerSessionProperties(final Map<String, String> sessionProperties) {
        final Map<String, String> propertyMap;
        if (isRemoteServerClient()) {
            /*
            Default is a remote client for remote server sessions. It may previously have been a fanout client if
            propagated to this server from the remote server it is connected to.
             */
            propertyMap = new HashMap<>(sessionProperties);
            propertyMap.put("$ClientType", ClientType.OTHER.toString());
        } else {
            propertyMap = sessionProperties;
        }

        return context.getSessionIndex().update(this, propertyMap);
    }

    /**
     * Synchronized so removal does not interleave with a property transformation.
     */
    private synchronized void deregisterFromSessionIndex() {
        context.getSessionIndex().remove(this);
    }

    @Override
    public final boolean isRemoteServerClient() {
        return getConnectionType().isRemoteServer();
    }

    @Override
    public final boolean isFanoutClient() {
        return getConnectionType().isFanOut();
    }

    /**
     * Change the roles assigned to the current session.
     *
     * @param rolesToRemove the roles to remove from the assigned roles
     * @param rolesToAdd    the roles to add to the assigned roles
     */
    @Override
    public final void changeRoles(
        final Set<String> rolesToRemove,
        final Set<String> rolesToAdd) {
        // The non-short-circuit | runs both removeAll and addAll, whereas || would skip the
        // additions whenever a removal changed the set. Example: roles {A}, remove {}, add {A}
        // changes nothing, so the old properties are kept and no event fires. The notification's
        // old values hold only $Roles.
        if (transformSessionProperties((old) -> {
            final Set<String> oldRoles = getAssignedRoles();
            final Set<String> newRoles = new HashSet<>(oldRoles);
            final boolean modified = newRoles.removeAll(rolesToRemove) | newRoles.addAll(rolesToAdd);
            if (!modified) {
                return old;
            }
            // The cached roles are set before the new properties are registered, both inside the
            // lock.
            assignedRoles = ImmutableSet.from(newRoles);

            final Map<String, String> newProperties = new HashMap<>(old.getAllProperties());
            newProperties.put("$Roles", PropertyUtils.setToString(newRoles));

            return newSessionProperties(
                context.getSessionEventNotifier()::onSessionUpdate,
                Collections.singletonMap("$Roles", old.getProperty("$Roles")),
                newProperties);
        })) {
            multiplexerClient.reevaluateSubscriptions(this);
        }
    }

    @Override
    public final synchronized SessionMetrics getSessionMetrics() {
        return metrics;
    }

    @Override
    public final synchronized SessionMetrics setSessionMetrics(SessionMetrics sessionMetrics) {
        // Synchronized so a swap and its hand-over to the multiplexer are not interleaved with
        // another swap; returns the replaced metrics.
        SessionMetrics replaced = metrics;
        metrics = sessionMetrics;
        multiplexerClient.setSessionMetrics(sessionMetrics);
        return replaced;
    }

    @Override
    public void setRemoteTopicRemovalState(Topic topic, boolean satisfied) {
        multiplexerClient.setRemoteTopicRemovalState(topic, satisfied);
    }

    @Override
    public long getServerInstance() {
        return context.getServerInstance();
    }

    /**
     * @return closeable annotated principal restore mechanism.
     */
    protected CurrentPrincipal.RestoreAuthentication withSessionSecurityContext() {
        // Returned as a closeable, so callers restore the previous principal and log context with
        // try-with-resources.
        return SessionLogContext.withAuthenticatedPrincipalAndSessionLogContext(this);
    }

    /**
     * Unregisters the session from the multiplexer and sends the abort message to the client.
     *
     * @param message the abort message to send to the client.
     */
    protected final void unregisterAndSendAbort(Message message) {
        multiplexerClient.unregisterAndSendAbort(message);
    }

    @Override
    public final String toString() {
        // Builds the connection type display name, session id and state, then @ and the $ClientIP
        // property, and the channel when one is attached.
        final StringBuilder sb = new StringBuilder(160);
        sb.append(getConnectionType().getDisplayName())
            .append(' ')
            .append(getSessionId())
            .append(' ')
            .append(getState());
        sb.append('@')
            .append(getRemoteAddress());
        final MessageChannel currentChannel = getMessageChannel();
        if (currentChannel != null) {
            sb.append(' ')
                .append(currentChannel);
        }
        return sb.toString();
    }

}
