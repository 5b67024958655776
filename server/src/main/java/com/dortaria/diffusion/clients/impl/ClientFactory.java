/*
 * Creates server-side client sessions for new connections and for failover. create interns the
 * ConnectionInfo so equal connection details share one instance, then builds an MQTT session or a
 * ClientImpl depending on the connection's client type. Both paths are given the same inner
 * ServerMultiplexerClientFactory for creating a multiplexer client. That factory takes the next
 * multiplexer from the manager, creates an outbound message queue bound to that multiplexer's
 * session-class statistics, wraps both in a ServerMultiplexerClientImpl and registers it with the
 * initial metrics. createForFailover always builds a ClientImpl from the original client details.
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
import com.dortaria.diffusion.session.impl.InternalSessionId;
import com.dortaria.diffusion.statistics.metriccollectors.SessionMetrics;

import java.util.Map;

/**
 * Factory for creating clients.
 */
public class ClientFactory implements InternalClientFactory {

    /**
     * nextMultiplexer is called once for each multiplexer client created, so this manager decides
     * which multiplexer each session is placed on.
     */
    private final MultiplexerManager multiplexerManager;
    private final ServerOutboundMessageQueueFactory messageQueueFactory;

    /**
     * One set is shared by every create and createForFailover call, so equal ConnectionInfo values
     * from new and failed-over sessions resolve to the same instance.
     */
    private final InternSet<ConnectionInfo> internedConnectionInfo =
        new WeakInternSet<>();
    /**
     * Anonymous implementation that reads the outer multiplexerManager and messageQueueFactory
     * fields when it is called.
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

                // The multiplexer is chosen first because the queue's statistics are taken from
                // that multiplexer for the given session configuration.
                final ServerMultiplexer multiplexer = multiplexerManager.nextMultiplexer();
                final ServerOutboundMessageQueue queue =
                    messageQueueFactory.create(
                        configuration,
                        messageQueueCallbacks,
                        multiplexer.getSessionClassStatistics(sessionConfig));
                final PackageServerMultiplexerClient multiplexerClient =
                    new ServerMultiplexerClientImpl(
                        multiplexer,
                        clientCallbacks,
                        queue,
                        recoveryBufferSize);

                // The client is registered with its initial metrics before being returned, so
                // callers receive an already registered client.
                multiplexerClient.register(initialSessionMetrics);

                return multiplexerClient;
            }
        };

    /**
     * Constructor.
     */
    public ClientFactory(
        final MultiplexerManager multiplexerManager,
        final ServerOutboundMessageQueueFactory messageQueueFactory) {


        this.multiplexerManager = multiplexerManager;
        this.messageQueueFactory = messageQueueFactory;
    }

    @Override
    public ClientPackageInterface create(
            final ConnectorContext connectorContext,
            final ClientContext clientContext,
            final ConnectionInfo connectionInfo,
            final InternalSessionId sessionId,
            final Map<String, String> sessionProperties) {

        // Interned before the type check; the check reads the original, which is equal to the
        // interned instance, and only the interned instance is passed on.
        ConnectionInfo interned = internedConnectionInfo.intern(connectionInfo);
        // Only the MQTT path receives the session id; ClientImpl.create is called without it.
        if (ClientType.MQTT.equals(connectionInfo.getConnectionType().getClientType())) {
            return MQTTSessionImpl.create(
                    connectorContext,
                    clientContext,
                    multiplexerClientFactory,
                    interned,
                    sessionId,
                    sessionProperties);
        } else {
            return ClientImpl.create(
                    connectorContext,
                    clientContext,
                    multiplexerClientFactory,
                    interned,
                    sessionProperties);
        }
    }

    @Override
    public ClientPackageInterface createForFailover(
            final ConnectorContext connectorContext,
            final ClientContext clientContext,
            final InternalSessionId sessionId,
            final ClientInfo originalDetails) {

        // Failover always produces a ClientImpl whatever the original client type; its connection
        // info comes from the original details and is interned in the same shared set.
        return ClientImpl.createForFailover(
                originalDetails,
                connectorContext,
                clientContext,
                multiplexerClientFactory,
                internedConnectionInfo.intern(originalDetails.getConnectionInfo()));
    }

    /**
     * Hook through which session implementations obtain a multiplexer client; in this class it is
     * implemented by the multiplexerClientFactory field.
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
