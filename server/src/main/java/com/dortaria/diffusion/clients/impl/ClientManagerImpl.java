/*
 * Accepts new connections and reconnections arriving on connectors and passes each through a chain
 * of handlers, listed as licence check, reconnection validation, GeoIP lookup, authentication and
 * completion, built once in the constructor. The last handler creates or resumes the client and
 * stores it in the shared session collection. A context per connector (validator, outbound queue
 * settings, inbound pool) is built on first use and cached by connector name. A listener
 * registered on the session collection keeps per-connection-type counts and schedules expiry as
 * sessions are created and closed. One client context is built here and handed to every client the
 * factory creates.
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
import com.dortaria.diffusion.session.impl.InternalSessionId;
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
 * Implementation of {@link ClientManager}
 */
public class ClientManagerImpl implements ClientManager {

    /**
     * Logging
     */
    private static final Logger LOG = I18nLogger.getLogger(ClientManagerImpl.class);

    /**
     * The clientSessions.
     */
    private final MutableClientSessions clientSessions;

    /**
     * The client context
     */
    private final ClientContext clientContext;

    /**
     * Client factory.
     */
    private final InternalClientFactory clientFactory;

    /**
     * Cache of connector contexts for active connectors.
     */
    private final Cache<String, ConnectorContext> connectorContexts = new SimpleCache<>();

    /**
     * Server connection statistics
     */
    private final SessionCounts connectionStatistics;

    /**
     * The message queue configuration.
     */
    private final ServerMessageQueueConfiguration messageQueueConfiguration;

    /**
     * The connection handler.
     */
    private final ConnectionHandler connectionHandler;

    /**
     * The  ProtocolNegotiator
     */
    private final ProtocolNegotiator protocolNegotiator;

    /**
     * The server thread pools.
     */
    private final ServerThreadPools serverThreadPools;

    /**
     * Session Id generator
     */
    private final SessionIdGenerator sessionIdGenerator;

    /**
     * Schedules the expiry of sessions.
     */
    private final SessionExpiryManager sessionExpiryManager;

    /**
     * Constructor.
     *
     * @param plasticClassPool
     * @param clientSessions
     * @param authenticationManager
     * @param connectionStatistics
     * @param geoIPManager
     * @param serverThreadPools
     * @param serviceWiringFactory
     * @param controlRegistry
     * @param clientFactory
     * @param messageQueueConfiguration
     * @param licenceChecks
     * @param controlLoadBalancerPool
     * @param sessionReplicationStrategy
     * @param serverConfig
     * @param protocolNegotiator
     * @param serviceMessageHandler
     * @param sessionIndex
     * @param sessionEventNotifier
     * @param topicSelectorParser
     * @param missingTopicNotifierFactory
     * @param defaultRoles
     * @param sessionIdGenerator - Session Id generator
     * @param globalSessionMetrics
     * @param timeoutSupervisor
     * @param mqttTopicUpdateRouter
     * @param mqttSessionTakeOver - MQTT Session Take-over controller
     * @param actionJournaler
     * @param sessionExpiryManager
     * @param fixedSessionPropertiesGenerator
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
            SessionExpiryManager sessionExpiryManager,
            FixedSessionPropertiesGenerator fixedSessionPropertiesGenerator
        ) {
        this.clientSessions = clientSessions;
        this.connectionStatistics = connectionStatistics;
        this.serverThreadPools = serverThreadPools;
        this.clientFactory = clientFactory;
        this.messageQueueConfiguration = messageQueueConfiguration;
        this.protocolNegotiator = protocolNegotiator;
        this.sessionIdGenerator = sessionIdGenerator;
        this.sessionExpiryManager = sessionExpiryManager;
        // From here on, session creation and closure in clientSessions drive the count and expiry
        // updates in ClientSessionsListenerImpl.
        clientSessions.addListener(new ClientSessionsListenerImpl());

        // CompleteConnection is listed last and ignores its next argument, so it is the point
        // where a connection that got through every earlier handler is actually created or
        // resumed.
        this.connectionHandler = ChainBuilder.create(ConnectionHandler.class, plasticClassPool)
            .chain(
                new LicenceCheckConnectionHandler(licenceChecks),
                new ValidateReconnection(),
                new GeoIpLookup(geoIPManager),
                new AuthenticateConnection(serverConfig, authenticationManager, fixedSessionPropertiesGenerator),
                new CompleteConnection());

        // A single context shared by every client made in CompleteConnection; its session
        // replication strategy is also what reconnect uses to look up replicated details for
        // failover.
        this.clientContext = new ClientContextImpl(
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

    @Override
    public SessionIdGenerator getSessionIdGenerator() {
        return sessionIdGenerator;
    }

    /**
     * Implementation of {@link ClientSessionsListener}
     */
    @Immutable
    private final class ClientSessionsListenerImpl implements ClientSessionsListener {
        /**
         * Counts are kept per connection type, so the type read here must match the one read on
         * close for the totals to balance.
         */
        @Override
        public void onSessionCreated(InternalClient client) {
            connectionStatistics.addClient(client.getConnectionType());
            // Expiry is scheduled once, at creation, not on each connect.
            sessionExpiryManager.setExpiry(client);
        }

        @Override
        public void onSessionConnected(InternalClient client) {
        }

        @Override
        public void onSessionDisconnected(InternalClient client) {
        }

        /**
         * Only closure decrements the count, because the connected and disconnected callbacks do
         * nothing; a disconnected session awaiting reconnection therefore stays counted.
         */
        @Override
        public void onSessionClosed(InternalClient client, ClientCloseReason closeReason) {
            connectionStatistics.removeClient(client.getConnectionType());
        }
    }

    /**
     * Implementation of {@link ConnectorContext}
     */
    @Immutable
    private class ConnectorContextImpl implements ConnectorContext {
        /**
         * The connector configuration.
         */
        private final ConnectorConfig configuration;

        /**
         * The connector's client validator.
         */
        private final ClientValidatorImpl clientValidator;

        /**
         * Client message queue configuration
         */
        private final OutboundQueueConfiguration queueConfiguration;

        /**
         * Inbound thread pool handles inbound messages
         */
        private final ExecutionPool inboundThreadPool;

        /**
         * Constructor.
         *
         * @param configuration configuration
         */
        ConnectorContextImpl(ConnectorConfig configuration) {
            // Every derived value is computed once here from the connector configuration and
            // reused for all connections through that connector.
            this.configuration = configuration;
            this.clientValidator = new ClientValidatorImpl(this.configuration);
            this.queueConfiguration = messageQueueConfiguration.getConfiguration(this.configuration);
            // The inbound pool is chosen by the thread pool definition named in the connector
            // configuration, so connectors naming the same definition may share a pool.
            this.inboundThreadPool = serverThreadPools.getInboundThreadPool(this.configuration.getThreadPoolDefinition());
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
     * Returns a {@link ConnectorContext} for the given {@link ConnectorConfig}. These are cached.
     *
     * @param config
     */
    private ConnectorContext getConnectorContext(ConnectorConfig config) {
        // Keyed only by connector name: a context is built when none is cached under that name,
        // and a later configuration with the same name receives the context built from the first
        // one.
        return connectorContexts.computeIfAbsent(
            config.getName(),
            k -> new ConnectorContextImpl(config));
    }

    @Override
    public void connect(
            ConnectorConfig connectorConfig,
            ConnectionRequest connectionRequest,
            String remoteIPAddress,
            MessageChannelFactory<? super ServerSessionMessageChannelListener> messageChannelFactory,
            InboundHandshake handshake,
            InternalSessionId sessionId) {
        // The chain is entered with null as next; a fresh ConnectionState per attempt carries
        // results between handlers, such as the authentication result that CompleteConnection
        // reads, and the session id comes from the caller.
        connectionHandler.connect(
            null,
            getConnectorContext(connectorConfig),
            new ConnectionContext(
                sessionId,
                remoteIPAddress,
                messageChannelFactory,
                handshake),
            connectionRequest,
            new ConnectionState());
    }

    @Override
    public void reconnect(
            ConnectorConfig connectorConfig,
            ReconnectionRequest request,
            String remoteIPAddress,
            MessageChannelFactory<? super ServerSessionMessageChannelListener> messageChannelFactory,
            InboundHandshake handshake) {

        // Two lookups by the same token: the replication strategy may hold details from another
        // server, while clientSessions holds clients local to this one.
        SessionToken token = request.getToken();
        final ClientInfo clientInfo = clientContext.getSessionReplicationStrategy().getClientInfo(token);
        final InternalClient client = clientSessions.getInternalClientByToken(token);
        final ClientInfo originalDetails;
        // Check for simple reconnection first
        if (client != null) {
            LOG.debug("reconnect - request={} address={} client={} clientInfo={}", request, remoteIPAddress, client, clientInfo);
            originalDetails = (clientInfo == null) ? client.toClientInfo() : clientInfo;
        } else if (clientInfo == null) {
            LOG.debug("reconnect - no session found for request={} address={}", request, remoteIPAddress);
            // No client and no clientData - session does not exist
            handshake.respond(ConnectionResponse.createResponse(request.getProtocolVersion(), ResponseCode.UNKNOWN_SESSION));
            return;
        } else {
            LOG.debug("failover - request={} address={} clientInfo={}", request, remoteIPAddress, clientInfo);
            // Failover reconnection
            originalDetails = clientInfo;
        }

        // The session id comes from the original details, so a failed-over session keeps the id it
        // had on the server it came from.
        connectionHandler.reconnect(
            null,
            getConnectorContext(connectorConfig),
            new ConnectionContext(
                originalDetails.getSessionId(),
                remoteIPAddress,
                messageChannelFactory,
                handshake),
            request,
            new ConnectionState(),
            client,
            originalDetails);
    }

    /**
     * Final connection handler that creates and completes connection.
     */
    @Immutable
    private final class CompleteConnection extends AbstractConnectionHandler {
        @Override
        public void connect(
                ConnectionHandler next,
                ConnectorContext connectorContext,
                ConnectionContext connectionContext,
                ConnectionRequest connectionRequest,
                ConnectionState connectionState) {

            // The negotiated version, not the requested one, is used for the client and for any
            // rejection response below.
            ProtocolVersion negotiatedProtocol = protocolNegotiator.calculateProtocol(connectionRequest.getProtocolVersion());
            ConnectionInfo connectionInfo = new ConnectionInfo(
                connectionRequest.getConnectionType(),
                connectionRequest.getCapabilities(),
                negotiatedProtocol,
                connectionRequest.getReconnectionTimeout());

            // The client is built before connector validation, using the authentication result
            // left in connectionState by the earlier authentication handler.
            final ClientPackageInterface client =
            clientFactory.create(
                connectorContext,
                clientContext,
                connectionInfo,
                connectionContext.sessionId(),
                connectionState.getAuthenticationResult());

            // A client rejected by the connector validator is never stored in clientSessions, and
            // the handshake receives AUTHENTICATION_FAILED rather than a validator-specific code.
            if (!validateConnection(client, connectorContext)) {
                connectionRejected(ResponseCode.AUTHENTICATION_FAILED, negotiatedProtocol, connectionContext.handshake());
                return;
            }

            // Stored before completeConnection runs, so the session is present in clientSessions
            // while completion responds on the handshake.
            clientSessions.put(client);
            client.completeConnection(
                negotiatedProtocol,
                connectionContext.handshake(),
                connectionContext.messageChannelFactory());
        }

        @Override
        public void reconnect(
                ConnectionHandler next,
                ConnectorContext connectorContext,
                ConnectionContext connectionContext,
                ReconnectionRequest request,
                ConnectionState connectionState,
                InternalClient reconnectionClient,
                ClientInfo originalDetails) {

            final InternalClient client;
            // An existing client must accept the restart: any code other than OK from
            // startReconnection is sent back at the request's protocol version, since no
            // negotiation takes place on this path.
            if (reconnectionClient != null) {
                client = reconnectionClient;
                ResponseCode response = client.startReconnection();
                if(response != ResponseCode.OK) {
                    connectionRejected(response, request.getProtocolVersion(), connectionContext.handshake());
                    return;
                }
            } else {
                // Failover: a new client is made from the replicated details under their original
                // session id, then stored, with no startReconnection check.
                client = clientFactory.createForFailover(
                        connectorContext,
                        clientContext,
                        connectionContext.sessionId(),
                        originalDetails);
                clientSessions.put(client);
            }
            // completeReconnection runs with the client set as the authenticated principal; the
            // try-with-resources restores the previous principal afterwards, including when
            // completion throws.
            try (CurrentPrincipal.RestoreAuthentication ra = CurrentPrincipal.withAuthenticatedPrincipal(client)) {
                client.completeReconnection(
                        connectionContext.remoteIpAddress(),
                        request,
                        connectionContext.handshake(),
                        connectionContext.messageChannelFactory(),
                        originalDetails
                );
            }
        }

        /**
         * Validates that the connection is allowed
         *
         * @param client
         * @param connectorContext {@link ConnectorContext}
         * @return true if ok, false if not.
         */
        private boolean validateConnection(
                ClientPackageInterface client,
                ConnectorContext connectorContext) {

            // The validator comes from the connector context, so the rules applied depend on which
            // connector the connection arrived on.
            if (!connectorContext.getValidator().canConnect(client)) {
                LOG.info("CLIENTS_CONNECTOR_VALIDATOR_FAILED", client);
                return false;
            }

            return true;
        }
    }

    @Override
    public String toString() {
        // Only the simple class name, so logs printing this manager reveal nothing about its
        // state.
        return getClass().getSimpleName();
    }
}
