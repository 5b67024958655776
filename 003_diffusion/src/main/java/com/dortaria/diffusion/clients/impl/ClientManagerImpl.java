/*
 * Accepts inbound connection and reconnection requests and runs each through a chain of handlers
 * fixed at construction: licence checks, reconnection validation, GeoIP lookup, authentication,
 * and finally CompleteConnection, which creates or resumes the client and registers it in the
 * shared session container. Per-connector settings are held in a context that is built on first
 * use and cached under the connector's name. Before a reconnection enters the chain, reconnect
 * looks up the session's token in two places: the local sessions, for a paused client, and the
 * replication strategy, for failover. A listener registered on the session container keeps
 * connection statistics in step with sessions being created and closed.
 */
package com.dortaria.diffusion.clients.impl;

import com.dortaria.diffusion.api.config.ConnectorConfig;
import com.dortaria.diffusion.api.internal.config.InternalServerConfig;
import com.dortaria.diffusion.cache.Cache;
import com.dortaria.diffusion.cache.SimpleCache;
import com.dortaria.diffusion.client.info.ClientInfo;
import com.dortaria.diffusion.client.session.SessionId;
import com.dortaria.diffusion.clients.ClientCloseReason;
import com.dortaria.diffusion.clients.ClientSession;
import com.dortaria.diffusion.clients.FixedSessionPropertiesGenerator;
import com.dortaria.diffusion.clients.InternalClient;
import com.dortaria.diffusion.clients.geoip.GeoIPManager;
import com.dortaria.diffusion.clients.identity.SessionIdGenerator;
import com.dortaria.diffusion.clients.license.ConnectionLicenseChecks;
import com.dortaria.diffusion.clients.manager.ClientManager;
import com.dortaria.diffusion.clients.manager.ClientSessions;
import com.dortaria.diffusion.clients.manager.ClientSessionsListener;
import com.dortaria.diffusion.clients.missingtopics.MissingTopicNotifierFactory;
import com.dortaria.diffusion.clients.properties.SessionIndex;
import com.dortaria.diffusion.clients.properties.notifiers.SessionEventNotifier;
import com.dortaria.diffusion.clients.service.wiring.ServiceWiringFactory;
import com.dortaria.diffusion.clients.token.SessionToken;
import com.dortaria.diffusion.command.sender.ServiceWiring;
import com.dortaria.diffusion.comms.connection.ConnectionInfo;
import com.dortaria.diffusion.comms.connection.ProtocolVersion;
import com.dortaria.diffusion.comms.connection.request.ConnectionRequest;
import com.dortaria.diffusion.comms.connection.request.ReconnectionRequest;
import com.dortaria.diffusion.comms.connection.response.ConnectionResponse;
import com.dortaria.diffusion.comms.connection.response.ProtocolNegotiator;
import com.dortaria.diffusion.comms.connection.response.ResponseCode;
import com.dortaria.diffusion.comms.connection.server.InboundHandshake;
import com.dortaria.diffusion.control.registry.ControlRegistry;
import com.dortaria.diffusion.journal.journaler.ActionJournaler;
import com.dortaria.diffusion.loadbalancing.StickyLoadBalancerPool;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.messagechannel.MessageChannelFactory;
import com.dortaria.diffusion.messagechannel.ServerSessionMessageChannelListener;
import com.dortaria.diffusion.messagequeue.OutboundQueueConfiguration;
import com.dortaria.diffusion.messagequeue.ServerMessageQueueConfiguration;
import com.dortaria.diffusion.mqtt.sessiontakeover.MQTTSessionTakeOver;
import com.dortaria.diffusion.replication.session.SessionReplicationStrategy;
import com.dortaria.diffusion.server.security.authentication.AuthenticationManager;
import com.dortaria.diffusion.server.security.authentication.model.DefaultRoles;
import com.dortaria.diffusion.server.security.authorisation.enforcement.CurrentPrincipal;
import com.dortaria.diffusion.statistics.SessionCounts;
import com.dortaria.diffusion.statistics.metriccollectors.SessionMetrics;
import com.dortaria.diffusion.threads.ServerThreadPools;
import com.dortaria.diffusion.timeout.TimeoutSupervisor;
import com.dortaria.diffusion.topic.mqtt.MQTTTopicUpdateRouter;
import com.dortaria.diffusion.topics.selectors.ServerTopicSelectorParser;
import com.dortaria.diffusion.util.concurrent.threads.ExecutionPool;
import com.dortaria.diffusion.utils.chain.ChainBuilder;
import com.dortaria.diffusion.v4.adapters.ServiceMessageHandler;

import net.jcip.annotations.Immutable;

import org.apache.tapestry5.internal.plastic.PlasticClassPool;
import org.slf4j.Logger;

/**
 * Handles server-side management of clients. Initiates the connection process
 * with a client and maintains a list of all connections.
 */
public class ClientManagerImpl implements ClientManager {
    private static final Logger LOG = I18nLogger.getLogger(ClientManagerImpl.class);

    private final MutableClientSessions clientSessions;
    private final ClientContext clientContext;
    private final InternalClientFactory clientFactory;
    /**
     * Keyed by connector name, so every connection through connectors with the same name shares
     * one context built from the first configuration seen under that name.
     */
    private final Cache<String, ConnectorContext> connectorContexts = new SimpleCache<>();
    private final SessionCounts connectionStatistics;
    private final ServerMessageQueueConfiguration messageQueueConfiguration;
    /**
     * Proxy built by ChainBuilder over the handler list; a call to connect or reconnect on it
     * enters the first handler of the chain.
     */
    private final ConnectionHandler connectionHandler;
    private final ProtocolNegotiator protocolNegotiator;
    private final ServerThreadPools serverThreadPools;

    /**
     * Constructor.
     *
     * @param plasticClassPool for creating chain of connection handlers
     * @param clientSessions container for active connections
     * @param authenticationManager for authentication
     * @param connectionStatistics for statistics on number of connections by type
     * @param geoIPManager for business IP address lookup
     * @param serverThreadPools for multi-threaded activities (compression, async)
     * @param serviceWiringFactory for {@link com.dortaria.diffusion.command.sender.ServiceMessageSender}s
     * @param controlRegistry for control topic messages
     * @param clientFactory for factory of {@link com.dortaria.diffusion.clients.InternalClient}s
     * @param messageQueueConfiguration default configuration of a client's message
     *        queues. This may be overridden by a connector's configuration
     * @param licenceChecks for limiting concurrent connections
     * @param controlLoadBalancerPool for server-to-server sessions
     * @param sessionReplicationStrategy for failover scenarios
     * @param serverConfig per-server configuration items
     * @param protocolNegotiator for back-level client support
     * @param serviceMessageHandler for control service requests
     * @param sessionIndex for index
     * @param sessionEventNotifier for API-level notification of session events
     * @param topicSelectorParser for selector parsing for control client sessions
     * @param missingTopicNotifierFactory for notifying server-side client of missing topic alerts
     * @param defaultRoles default roles of fixed user accounts
     * @param sessionIdGenerator for creating server-unique session IDs
     * @param globalSessionMetrics for global session metrics
     * @param timeoutSupervisor to be passed to connection
     * @param mqttTopicUpdateRouter the update router for mqtt
     * @param mqttSessionTakeOver the session takeover for mqtt
     * @param actionJournaler the journaler for the store actions
     * @param fixedSessionPropertiesGenerator generates properties for fixed sessions like control clients
     */
    public ClientManagerImpl(
        PlasticClassPool plasticClassPool,
        ClientSessionsImpl clientSessions,
        AuthenticationManager authenticationManager,
        SessionCounts connectionStatistics,
        GeoIPManager geoIPManager,
        ServerThreadPools serverThreadPools,
        ServiceWiringFactory serviceWiringFactory,
        ControlRegistry controlRegistry,
        InternalClientFactory clientFactory,
        ServerMessageQueueConfiguration messageQueueConfiguration,
        ConnectionLicenseChecks licenceChecks,
        StickyLoadBalancerPool<SessionId, Object, ServiceWiring> controlLoadBalancerPool,
        SessionReplicationStrategy sessionReplicationStrategy,
        InternalServerConfig serverConfig,
        ProtocolNegotiator protocolNegotiator,
        ServiceMessageHandler<ClientSession> serviceMessageHandler,
        SessionIndex sessionIndex,
        SessionEventNotifier sessionEventNotifier,
        ServerTopicSelectorParser topicSelectorParser,
        MissingTopicNotifierFactory missingTopicNotifierFactory,
        DefaultRoles defaultRoles,
        SessionIdGenerator sessionIdGenerator,
        SessionMetrics globalSessionMetrics,
        TimeoutSupervisor timeoutSupervisor,
        MQTTTopicUpdateRouter mqttTopicUpdateRouter,
        MQTTSessionTakeOver mqttSessionTakeOver,
        ActionJournaler actionJournaler,
        FixedSessionPropertiesGenerator fixedSessionPropertiesGenerator) {

        this.clientSessions = clientSessions;
        this.connectionStatistics = connectionStatistics;
        this.serverThreadPools = serverThreadPools;
        this.clientFactory = clientFactory;
        this.messageQueueConfiguration = messageQueueConfiguration;
        this.protocolNegotiator = protocolNegotiator;

        // Registered once, here, so that connection statistics follow every InternalClient that
        // put adds and every one that notifyClosed removes.
        clientSessions.addListener(new ClientSessionsListenerImpl());

        // Handlers are chained in this order, so licence and reconnection checks run before the
        // GeoIP lookup and authentication. CompleteConnection must stay last because it builds the
        // client from the authentication result carried in the ConnectionState.
        connectionHandler = (ConnectionHandler) ChainBuilder
            .create(ConnectionHandler.class, plasticClassPool)
                .chain(
                    new LicenceCheckConnectionHandler(licenceChecks),
                    new ValidateReconnection(),
                    new GeoIpLookup(geoIPManager),
                    new AuthenticateConnection(serverConfig, authenticationManager, fixedSessionPropertiesGenerator),
                    new CompleteConnection());

        // A single ClientContext is built here and handed to every client the factory creates, so
        // all sessions share these collaborators and this server instance identity.
        clientContext = new ClientContextImpl(
            authenticationManager,
            serviceWiringFactory,
            serverThreadPools,
            controlRegistry,
            controlLoadBalancerPool,
            new CloseLogger(),
            sessionReplicationStrategy,
            serviceMessageHandler,
            serverConfig.getServerName(),
            sessionIndex,
            sessionEventNotifier,
            topicSelectorParser,
            missingTopicNotifierFactory,
            clientSessions,
            defaultRoles,
            globalSessionMetrics,
            timeoutSupervisor,
            mqttTopicUpdateRouter,
            mqttSessionTakeOver,
            sessionIdGenerator.getServerInstance(),
            actionJournaler);
    }

    @Override
    public ClientSessions getClientSessions() {
        return clientSessions;
    }

    /**
     * Only creation and closure change the statistics. Connected and disconnected events are
     * ignored here, because ClientSessionsImpl keeps its own connected counters.
     */
    @Immutable
    private final class ClientSessionsListenerImpl implements ClientSessionsListener {
        @Override
        public void onSessionCreated(InternalClient client) {
            connectionStatistics.addClient(client.getConnectionType());
        }

        @Override
        public void onSessionConnected(InternalClient client) {
            // Ignore for now
        }

        @Override
        public void onSessionDisconnected(InternalClient client) {
            // Ignore for now
        }

        @Override
        public void onSessionClosed(InternalClient client, ClientCloseReason closeReason) {
            connectionStatistics.removeClient(client.getConnectionType());
        }
    }

    /**
     * Implementation of {@link ConnectorContext}.
     *
     */
    @Immutable
    private class ConnectorContextImpl implements ConnectorContext {
        /**
         * Holds what is derived once per connector: a validator built from the configuration, the
         * outbound queue settings the server configuration resolves for this connector, and the
         * inbound pool chosen by the connector's thread pool definition.
         */
        private final ConnectorConfig configuration;
        private final ClientValidatorImpl clientValidator;
        private final OutboundQueueConfiguration queueConfiguration;
        private final ExecutionPool inboundThreadPool;

        /**
         * Constructor.
         *
         * @param configuration for the connector
         */
        ConnectorContextImpl(ConnectorConfig configuration) {
            this.configuration = configuration;
            this.clientValidator = new ClientValidatorImpl(configuration);
            this.queueConfiguration = messageQueueConfiguration.getConfiguration(configuration);
            this.inboundThreadPool =
                serverThreadPools.getInboundThreadPool(configuration.getThreadPoolDefinition());
        }

        @Override
        public ConnectorConfig getConfiguration() {
            return configuration;
        }

        @Override
        public ClientValidatorImpl getValidator() {
            return clientValidator;
        }

        @Override
        public OutboundQueueConfiguration getQueueConfiguration() {
            return queueConfiguration;
        }

        @Override
        public ExecutionPool getInboundThreadPool() {
            return inboundThreadPool;
        }
    }

    /**
     * Returns the cached context for the connector's name, building and storing one only when that
     * name has none yet.
     */
    private ConnectorContext getConnectorContext(ConnectorConfig config) {
        return connectorContexts.computeIfAbsent(
            config.getName(),
            k -> new ConnectorContextImpl(config));
    }

    @Override
    public void connect(
        final ConnectorConfig connectorConfig,
        final ConnectionRequest connectionRequest,
        final String remoteIPAddress,
        final MessageChannelFactory<? super ServerSessionMessageChannelListener> messageChannelFactory,
        final InboundHandshake handshake) {
        // The leading null stands in the next-handler slot at the entry point. A fresh
        // ConnectionState is made for each request so that results such as authentication are
        // carried from one handler to the next without being shared between requests.
        connectionHandler.connect(
            null,
            handshake,
            getConnectorContext(connectorConfig),
            connectionRequest,
            messageChannelFactory,
            remoteIPAddress,
            new ConnectionState());
    }

    @Override
    public void reconnect(
        final ReconnectionRequest request,
        final ConnectorConfig connectorConfig,
        final String remoteIPAddress,
        final MessageChannelFactory<? super ServerSessionMessageChannelListener> messageChannelFactory,
        final InboundHandshake handshake) {

        // The token is resolved both through the replication strategy and in the local sessions,
        // and the combination picks one of three paths.
        SessionToken token = request.getToken();
        ClientInfo clientInfo = clientContext.getSessionReplicationStrategy().getClientInfo(token);

        InternalClient client = clientSessions.getInternalClientByToken(token);

        ClientInfo originalDetails;
        // Local paused session found: replicated details are preferred when present.
        if (client != null) {
            LOG.debug("reconnect - request={} address={} client={} clientInfo={}",
                request,
                remoteIPAddress,
                client,
                clientInfo
                );
            // Fall back to the local session's details when replication has none
            originalDetails = clientInfo == null ? client.toClientInfo() : clientInfo;
        }
        else {
            // Neither a local session nor replicated details exist. The client is answered
            // UNKNOWN_SESSION at its own requested protocol version and the handler chain is never
            // entered.
            if (clientInfo == null) {
                LOG.debug(
                    "reconnect - no session found for request={} address={}",
                    request,
                    remoteIPAddress);
                handshake.respond(
                    ConnectionResponse.createResponse(request.getProtocolVersion(), ResponseCode.UNKNOWN_SESSION));
                return;
            }
            // For failover
            LOG.debug("failover - request={} address={} clientInfo={}",
                request,
                remoteIPAddress,
                clientInfo);
            // Failover: no local client, so the chain receives a null client and only the
            // replicated details, which makes CompleteConnection create a new client.
            originalDetails = clientInfo;
        }

        // client is null exactly in the failover case; originalDetails is never null by this
        // point.
        connectionHandler.reconnect(
            null,
            handshake,
            getConnectorContext(connectorConfig),
            request,
            messageChannelFactory,
            remoteIPAddress,
            new ConnectionState(),
            client,
            originalDetails);
    }

    /**
     * Last step of connection.
     *
     * The client is validated against its connector and the connection or
     * reconnection is completed.
     *
     */
    @Immutable
    private final class CompleteConnection extends AbstractConnectionHandler {
        /**
         * Completes a first-time connection. The client is built from the negotiated protocol and
         * the authentication result left in the ConnectionState, checked against its connector's
         * validator, then registered and told to finish the handshake.
         */
        @Override
        public void connect(
            ConnectionHandler next,
            InboundHandshake handshake,
            ConnectorContext connectorContext,
            ConnectionRequest connectionRequest,
            MessageChannelFactory<? super ServerSessionMessageChannelListener> messageChannelFactory,
            String remoteIPAddress,
            ConnectionState connectionState) {

            // Negotiates the version used from here on. Rejection replies also use it, unlike the
            // unknown-session reply in reconnect, which answers at the requested version.
            ProtocolVersion negotiatedProtocol = protocolNegotiator.calculateProtocol(connectionRequest.getProtocolVersion());

            ConnectionInfo connectionInfo = new ConnectionInfo(
                connectionRequest.getConnectionType(),
                connectionRequest.getCapabilities(),
                negotiatedProtocol,
                connectionRequest.getReconnectionTimeout());

            // The client is created before validation because the connector's validator inspects
            // the client object itself.
            ClientPackageInterface client = clientFactory.create(
                connectorContext,
                clientContext,
                connectionInfo,
                connectionState.getAuthenticationResult());

            // Check if can connect
            if (!validateConnection(client, connectorContext)) {
                // Send response and clean up client
                connectionRejected(ResponseCode.AUTHENTICATION_FAILED, negotiatedProtocol, handshake);
                // A rejected client was never put into the sessions, so no onSessionCreated event
                // fires and the statistics are not touched. Closing it with ABORTED releases it
                // after the AUTHENTICATION_FAILED reply has been sent.
                client.close(ClientCloseReason.ABORTED, null);
                return;
            }

            // Add client to list
            clientSessions.put(client);

            // Hands the handshake and channel factory to the client, which finishes the connection
            // at the negotiated protocol.
            client.completeConnection(
                negotiatedProtocol,
                handshake,
                messageChannelFactory);
        }

        /**
         * Resumes a session. A paused local client is restarted in place; otherwise a new client
         * is built from the replicated details for failover. Either way the client then completes
         * the reconnection under its own authenticated principal.
         */
        @Override
        public void reconnect(
            ConnectionHandler next,
            InboundHandshake handshake,
            ConnectorContext connectorContext,
            ReconnectionRequest request,
            MessageChannelFactory<? super ServerSessionMessageChannelListener> messageChannelFactory,
            String remoteIPAddress,
            ConnectionState connectionState,
            InternalClient reconnectionClient,
            ClientInfo originalDetails) {

            InternalClient client;

            if (reconnectionClient != null) {
                // Paused
                client = reconnectionClient;

                // Restart paused client
                ResponseCode response = client.startReconnection();

                // If the paused client refuses to restart, its response code goes back at the
                // requested protocol version. The client is not closed here and stays registered.
                if (response != ResponseCode.OK) {
                    connectionRejected(response, request.getProtocolVersion(), handshake);
                    return;
                }
            }
            else {
                // Create the client
                client =
                    clientFactory.createForFailover(
                        originalDetails,
                        connectorContext,
                        clientContext);

                // Add client to list
                clientSessions.put(client);
            }

            // try-with-resources makes the client the current principal only while
            // completeReconnection runs, and restores the previous authentication on exit,
            // including on an exception.
            try (CurrentPrincipal.RestoreAuthentication restoration =
                CurrentPrincipal.withAuthenticatedPrincipal(client)) {
                client.completeReconnection(
                    remoteIPAddress,
                    request,
                    handshake,
                    messageChannelFactory,
                    originalDetails);
            }
        }

        /**
         * Check that the client is valid for the connector.
         *
         * @param client to validate
         * @param connnectorContext for connector to validate against
         * @return {@code true} if valid
         */
        private boolean validateConnection(ClientPackageInterface client, ConnectorContext connnectorContext) {
            // Delegates to the connector's validator; a refusal is logged with the client before
            // false is returned.
            if (connnectorContext.getValidator().canConnect(client)) {
                return true;
            }

            LOG.info("CLIENTS_CONNECTOR_VALIDATOR_FAILED", client);
            return false;
        }

    }

    @Override
    public String toString() {
        // Returns only the simple class name, with no state.
        return getClass().getSimpleName();
    }
}
