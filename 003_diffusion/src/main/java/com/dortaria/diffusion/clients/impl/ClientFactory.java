/*
 * Creates server-side session objects, choosing the MQTT session implementation for MQTT client
 * types and the default implementation otherwise, including failover. Each ConnectionInfo is
 * interned first, so equal connection details share one canonical instance. Sessions receive a
 * shared factory that builds their multiplexer client. That factory takes the next multiplexer
 * from the manager, creates an outbound queue tied to that multiplexer's statistics for the
 * session's configuration, wraps both in a client, and registers the client before returning it.
 */
package com.dortaria.diffusion.clients.impl;

import com.dortaria.diffusion.api.config.SessionConfig;
import com.dortaria.diffusion.api.internal.connection.ClientType;
import com.dortaria.diffusion.client.info.ClientInfo;
import com.dortaria.diffusion.collections.InternSet;
import com.dortaria.diffusion.collections.WeakInternSet;
import com.dortaria.diffusion.comms.connection.ConnectionInfo;
import com.dortaria.diffusion.messagequeue.OutboundQueueConfiguration;
import com.dortaria.diffusion.messagequeue.ServerOutboundMessageQueue;
import com.dortaria.diffusion.messagequeue.ServerOutboundMessageQueueFactory;
import com.dortaria.diffusion.multiplexer.server.MultiplexerManager;
import com.dortaria.diffusion.multiplexer.server.ServerMultiplexer;
import com.dortaria.diffusion.statistics.metriccollectors.SessionMetrics;

import java.util.Map;

/**
 * A factory for the default session implementation.
 */
public class ClientFactory implements InternalClientFactory {

    private final MultiplexerManager multiplexerManager;
    private final ServerOutboundMessageQueueFactory messageQueueFactory;

    /**
     * Shared by create and createForFailover, so normal and failover sessions use the same
     * canonical ConnectionInfo instances.
     */
    private final InternSet<ConnectionInfo> internedConnectionInfo =
            new WeakInternSet<>();

    /**
     * One instance is given to every session this factory creates. Each call draws a fresh
     * multiplexer from the manager, so sessions are spread across multiplexers as the manager
     * chooses.
     */
    private final ServerMultiplexerClientFactory multiplexerClientFactory =
        new ServerMultiplexerClientFactory() {

            @Override
            public PackageServerMultiplexerClient createMultiplexerClient(
                    final ServerMultiplexerClientCallbacks clientCallbacks,
                    final SessionConfig sessionConfig,
                    final OutboundQueueConfiguration configuration,
                    final int recoveryBufferSize,
                    final ServerOutboundMessageQueueFactory.Callbacks messageQueueCallbacks,
                    final SessionMetrics initialSessionMetrics) {

                // The manager's result is cast, so a multiplexer that is not a ServerMultiplexer
                // fails here with ClassCastException before any queue is created.
                final ServerMultiplexer multiplexer = (ServerMultiplexer) multiplexerManager.nextMultiplexer();

                // The queue is created only after the multiplexer is chosen because it needs that
                // multiplexer's session-class statistics for the session's configuration.
                final ServerOutboundMessageQueue queue =
                    messageQueueFactory.create(
                        configuration,
                        messageQueueCallbacks,
                        multiplexer.getSessionClassStatistics(sessionConfig));

                PackageServerMultiplexerClient multiplexerClient =
                    new ServerMultiplexerClientImpl(
                        multiplexer,
                        clientCallbacks,
                        queue,
                        recoveryBufferSize);

                // Registration with the initial metrics happens before the client is returned, so
                // the session never holds an unregistered multiplexer client.
                multiplexerClient.register(initialSessionMetrics);

                return multiplexerClient;
            }
        };

    /**
     * Create.
     *
     * @param multiplexerManager for getting the next scheduling multiplexer
     * @param messageQueueFactory for creating a message queue for the new session
     */
    public ClientFactory(
        MultiplexerManager multiplexerManager,
        ServerOutboundMessageQueueFactory messageQueueFactory) {

        this.multiplexerManager = multiplexerManager;
        this.messageQueueFactory = messageQueueFactory;
    }

    @Override
    public ClientPackageInterface create(
            final ConnectorContext connectorContext,
            final ClientContext clientContext,
            final ConnectionInfo connectionInfo,
            final Map<String, String> sessionProperties) {

        // Interning happens for every client type, so both session implementations receive the
        // canonical instance.
        final ConnectionInfo interned = internedConnectionInfo.intern(connectionInfo);

        // Only the MQTT client type takes this branch, and every other client type falls through
        // to ClientImpl.
        if (ClientType.MQTT.equals(connectionInfo.getConnectionType().getClientType())) {
            return MQTTSessionImpl.create(
                connectorContext,
                clientContext,
                multiplexerClientFactory,
                interned,
                sessionProperties);
        }

        return ClientImpl.create(
            connectorContext,
            clientContext,
            multiplexerClientFactory,
            interned,
            sessionProperties);
    }

    @Override
    public ClientPackageInterface createForFailover(
            final ClientInfo originalDetails,
            final ConnectorContext connectorContext,
            final ClientContext clientContext) {

        // Failover sessions are always rebuilt as ClientImpl, using the interned form of the
        // connection details saved in the original ClientInfo.
        return ClientImpl.createForFailover(
                originalDetails,
                connectorContext,
                clientContext,
                multiplexerClientFactory,
                internedConnectionInfo.intern(originalDetails.getConnectionInfo()));
    }

    /**
     * Session implementations call this to get a multiplexer client without direct access to the
     * multiplexer manager or the queue factory.
     */
    interface ServerMultiplexerClientFactory {

        PackageServerMultiplexerClient createMultiplexerClient(
            ServerMultiplexerClientCallbacks clientCallbacks,
            SessionConfig sessionConfig,
            OutboundQueueConfiguration configuration,
            int recoveryBufferSize,
            ServerOutboundMessageQueueFactory.Callbacks messageQueueCallbacks,
            SessionMetrics initialSessionMetrics);
    }
}
