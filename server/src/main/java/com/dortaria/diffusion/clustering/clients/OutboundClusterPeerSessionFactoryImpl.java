/*
 * Opens outbound connections from this server to cluster peers and wraps each in a
 * ClusterPeerSession. The public connect first obtains a principal and credentials asynchronously,
 * then runs a blocking private connect that takes a network context from the pool. That private
 * connect drives a handshake through the cascade driver over candidate server details and passes a
 * message-channel setup callback to the inherited createSession. The callback always builds the
 * message channel, but registers it with the multiplexer client and the selector only while the
 * session lifecycle is open. The SSL context supplier is static and shared by every instance; its
 * default yields null, so it must be set before TLS connections are tried.
 */
package com.dortaria.diffusion.clustering.clients;

import com.dortaria.diffusion.api.internal.connection.InternalConnectionType;
import com.dortaria.diffusion.api.internal.connection.ServerDetails;
import com.dortaria.diffusion.api.internal.connection.ServerDetailsImpl;
import com.dortaria.diffusion.client.session.SessionAttributes;
import com.dortaria.diffusion.client.types.Credentials;
import com.dortaria.diffusion.clustering.ClusterMember;
import com.dortaria.diffusion.clustering.authentication.ClusterPeerCredentialsManager;
import com.dortaria.diffusion.comms.connection.CascadeDriver;
import com.dortaria.diffusion.comms.connection.ConnectionCapabilities;
import com.dortaria.diffusion.comms.connection.ConnectionException;
import com.dortaria.diffusion.comms.connection.ConnectionHandshakeEventListener;
import com.dortaria.diffusion.comms.connection.ConnectionHandshakeResult;
import com.dortaria.diffusion.comms.connection.NetworkContextPool;
import com.dortaria.diffusion.comms.connection.ProtocolVersion;
import com.dortaria.diffusion.comms.connection.request.ConnectionRequest;
import com.dortaria.diffusion.comms.connection.response.ConnectionResponse;
import com.dortaria.diffusion.conversation.ConversationSetFactory;
import com.dortaria.diffusion.io.nio.NetworkContext;
import com.dortaria.diffusion.io.nio.ReadChannelHandler;
import com.dortaria.diffusion.io.serialisation.SerialisationContext;
import com.dortaria.diffusion.java8.LambdaCheckedExceptionWorkarounds;
import com.dortaria.diffusion.message.MessageChannel;
import com.dortaria.diffusion.messagequeue.ServerOutboundMessageQueueFactory;
import com.dortaria.diffusion.multiplexer.server.MultiplexerManager;
import com.dortaria.diffusion.replication.SerialisedObjectRestorer;
import com.dortaria.diffusion.replication.hazelcast.RemoteEphemeralPorts;
import com.dortaria.diffusion.replication.partitions.PartitionClaimer;
import com.dortaria.diffusion.replication.partitions.PartitionOwners;
import com.dortaria.diffusion.replication.partitions.PartitionReadyTracker;
import com.dortaria.diffusion.replication.streams.outbound.OutboundReplicationStreams;
import com.dortaria.diffusion.replication.topic.log.TopicPartitioning;
import com.dortaria.diffusion.threads.ServerThreadPools;
import com.dortaria.diffusion.topic.TopicServices;
import com.dortaria.diffusion.topics.TopicTree;
import com.dortaria.diffusion.util.concurrent.threads.ExecutionPool;
import com.dortaria.diffusion.utils.tuple.Pair;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import javax.net.ssl.SSLContext;

/**
 * Factory for managing the creation of a cluster peer client.
 *
 */
public final class OutboundClusterPeerSessionFactoryImpl extends AbstractClusterPeerSessionFactory
        implements OutboundClusterPeerSessionFactory {

    /**
     * Supplier to be used in for creating SSL context when creating the web
     * socket transport.
     */
    private static volatile Supplier<SSLContext> sslContextFactory =
            () -> null;

    /**
     * Sets the supplier of the SSL context used for TLS connections.
     *
     * @param factory factory that will provide the SSL context.
     */
    public static void setSSLContextFactory(
            final Supplier<SSLContext> factory) {

        // The field is volatile so a connect on another thread sees the new supplier. The supplier
        // is read afresh each time TLS server details are built, so a change affects only later
        // connections.
        sslContextFactory = factory;
    }

    /**
     * Pool of network contexts for new connections.
     */
    private final NetworkContextPool networkContexts;

    /**
     * Provides authentication credentials for this server.
     */
    private final ClusterPeerCredentialsManager credentialsManager;

    /**
     * Performs the handshake against the ordered list built by serverDetailsList and returns the
     * channel, response and initial buffer used to build the session.
     */
    private final CascadeDriver cascadeDriver;
    /**
     * Resolved once at construction from the configured pool name; the selector uses it to run
     * reads for every channel this factory registers.
     */
    private final ExecutionPool inboundExecutionPool;
    /**
     * Its UUID is sent to the peer under SERVER_UUID in every connection request, and it is passed
     * to createSession as the local side of the session.
     */
    private final ClusterMember localMember;
    /**
     * Decides which transports are tried and supplies buffer sizes, the local socket address, the
     * connector configuration and the outbound queue configuration.
     */
    private final OutboundClusterPeerServerConfiguration configuration;

    /**
     * Replication streams for this server.
     */
    private final OutboundReplicationStreams outboundReplicationStreams;

    /**
     * Where to get the ephemeral ports published by remote servers. A
     * connection to a remote server without a configured port cannot be made
     * until its port is published.
     */
    private final RemoteEphemeralPorts remoteEphemeralPorts;

    /**
     * Constructor.
     *
     * @param networkContexts {@link NetworkContextPool}
     * @param cascadeDriver {@link CascadeDriver}
     * @param serialisers {@link SerialisationContext}
     * @param conversationSetFactory {@link ConversationSetFactory}
     * @param messageQueueFactory {@link ServerOutboundMessageQueueFactory}
     * @param multiplexerManager {@link MultiplexerManager}
     * @param serverThreadPools {@link ServerThreadPools}
     * @param localMember {@link ClusterMember}
     * @param credentialsManager {@link ClusterPeerCredentialsManager}
     * @param serviceContext {@link ClusterPeerConnectionCommandServices}
     * @param outboundReplicationStreams {@link OutboundReplicationStreams}
     * @param partitionOwners {@link PartitionOwners}
     * @param partitionClaimer {@link PartitionClaimer}
     * @param topicPartitioning {@link TopicPartitioning}
     * @param topicServices {@link TopicServices}
     * @param serialisedObjectRestorer {@link SerialisedObjectRestorer}
     * @param topicTree {@link TopicTree}
     * @param configuration {@link OutboundClusterPeerServerConfiguration}
     * @param partitionReadyTracker {@link PartitionReadyTracker}
     * @param lifecycleFactory {@link ClusterPeerSessionLifecycleFactory}
     * @param remoteEphemeralPorts {@link RemoteEphemeralPorts}
     */
    public OutboundClusterPeerSessionFactoryImpl(
            final NetworkContextPool networkContexts,
            final CascadeDriver cascadeDriver,
            final SerialisationContext serialisers,
            final ConversationSetFactory conversationSetFactory,
            final ServerOutboundMessageQueueFactory messageQueueFactory,
            final MultiplexerManager multiplexerManager,
            final ServerThreadPools serverThreadPools,
            final ClusterMember localMember,
            final ClusterPeerCredentialsManager credentialsManager,
            final ClusterPeerConnectionCommandServices serviceContext,
            final OutboundReplicationStreams outboundReplicationStreams,
            final PartitionOwners partitionOwners,
            final PartitionClaimer partitionClaimer,
            final TopicPartitioning topicPartitioning,
            final TopicServices topicServices,
            final SerialisedObjectRestorer serialisedObjectRestorer,
            final TopicTree topicTree,
            final OutboundClusterPeerServerConfiguration configuration,
            final PartitionReadyTracker partitionReadyTracker,
            final ClusterPeerSessionLifecycleFactory lifecycleFactory,
            final RemoteEphemeralPorts remoteEphemeralPorts) {

               // Delegates with ClusterPeerSessionMultiplexerClientImpl::new as the multiplexer
               // client factory; the package-private constructor below lets another factory be
               // supplied instead.
               this(
                    networkContexts,
                    cascadeDriver,
                    serialisers,
                    conversationSetFactory,
                    messageQueueFactory,
                    multiplexerManager,
                    ClusterPeerSessionMultiplexerClientImpl::new,
                    serverThreadPools,
                    localMember,
                    credentialsManager,
                    serviceContext,
                    outboundReplicationStreams,
                    partitionOwners,
                    partitionClaimer,
                    topicPartitioning,
                    topicServices,
                    serialisedObjectRestorer,
                    topicTree,
                    configuration,
                    partitionReadyTracker,
                    lifecycleFactory,
                    remoteEphemeralPorts);
    }

    /**
     * Constructor with a supplied multiplexer client factory.
     *
     * @param networkContexts {@link NetworkContextPool}
     * @param cascadeDriver {@link CascadeDriver}
     * @param serialisers {@link SerialisationContext}
     * @param conversationSetFactory {@link ConversationSetFactory}
     * @param messageQueueFactory {@link ServerOutboundMessageQueueFactory}
     * @param multiplexerManager {@link MultiplexerManager}
     * @param multiplexerClientFactory
     * {@link ClusterPeerSessionMultiplexerClient.Factory}
     * @param serverThreadPools {@link ServerThreadPools}
     * @param localMember {@link ClusterMember}
     * @param credentialsManager {@link ClusterPeerCredentialsManager}
     * @param serviceContext {@link ClusterPeerConnectionCommandServices}
     * @param outboundReplicationStreams {@link OutboundReplicationStreams}
     * @param partitionOwners {@link PartitionOwners}
     * @param partitionClaimer {@link PartitionClaimer}
     * @param topicPartitioning {@link TopicPartitioning}
     * @param topicServices {@link TopicServices}
     * @param serialisedObjectRestorer {@link SerialisedObjectRestorer}
     * @param topicTree {@link TopicTree}
     * @param configuration {@link OutboundClusterPeerServerConfiguration}
     * @param partitionReadyTracker {@link PartitionReadyTracker}
     * @param lifecycleFactory {@link ClusterPeerSessionLifecycleFactory}
     * @param remoteEphemeralPorts {@link RemoteEphemeralPorts}
     */
    OutboundClusterPeerSessionFactoryImpl(
            final NetworkContextPool networkContexts,
            final CascadeDriver cascadeDriver,
            final SerialisationContext serialisers,
            final ConversationSetFactory conversationSetFactory,
            final ServerOutboundMessageQueueFactory messageQueueFactory,
            final MultiplexerManager multiplexerManager,
            final ClusterPeerSessionMultiplexerClient.Factory multiplexerClientFactory,
            final ServerThreadPools serverThreadPools,
            final ClusterMember localMember,
            final ClusterPeerCredentialsManager credentialsManager,
            final ClusterPeerConnectionCommandServices serviceContext,
            final OutboundReplicationStreams outboundReplicationStreams,
            final PartitionOwners partitionOwners,
            final PartitionClaimer partitionClaimer,
            final TopicPartitioning topicPartitioning,
            final TopicServices topicServices,
            final SerialisedObjectRestorer serialisedObjectRestorer,
            final TopicTree topicTree,
            final OutboundClusterPeerServerConfiguration configuration,
            final PartitionReadyTracker partitionReadyTracker,
            final ClusterPeerSessionLifecycleFactory lifecycleFactory,
            final RemoteEphemeralPorts remoteEphemeralPorts) {

        // The superclass keeps the collaborators needed to create sessions; the fields set below
        // are used only to open outbound connections.
        super(
            serialisers,
            conversationSetFactory,
            serviceContext,
            multiplexerManager,
            multiplexerClientFactory,
            messageQueueFactory,
            partitionOwners,
            partitionClaimer,
            topicPartitioning,
            topicServices,
            serialisedObjectRestorer,
            topicTree,
            partitionReadyTracker,
            lifecycleFactory);

        this.networkContexts = networkContexts;
        this.credentialsManager = credentialsManager;
        this.cascadeDriver = cascadeDriver;
        this.outboundReplicationStreams = outboundReplicationStreams;
        this.inboundExecutionPool =
            serverThreadPools.getInboundThreadPool(configuration.getInboundThreadPoolName());
        this.localMember = localMember;
        this.configuration = configuration;
        this.remoteEphemeralPorts = remoteEphemeralPorts;
    }

    /**
     * Returns at once; the future completes with the session, or exceptionally if generating
     * credentials, resolving a port or the handshake fails.
     */
    @Override
    public CompletableFuture<ClusterPeerSession> connect(
            final ClusterMember remoteMember,
            final Consumer<ClusterPeerSession> disconnectionListener) {

        // The private connect throws IOException, which a Function cannot throw, so the wrapper
        // rethrows it as a CompletionException and thenApply completes the returned future
        // exceptionally. The pair holds the principal first and the credentials second.
        final Function<Pair<String, Credentials>, ClusterPeerSession> connect =
            LambdaCheckedExceptionWorkarounds.rethrowAsCompletionException(credentials -> connect(
                remoteMember,
                credentials.getFirst(),
                credentials.getSecond(),
                disconnectionListener));

        // thenApply is not asynchronous, so the blocking handshake runs on the thread that
        // completes the credentials future, or on the caller's thread if that future is already
        // complete.
        return credentialsManager
            .generateCredentials()
            .thenApply(connect);
    }

    /**
     * Blocks for the duration of the handshake. Steps must stay in this order: the handshake
     * result feeds both the setup callback and createSession, and the setup callback uses the same
     * network context that handled the handshake.
     */
    private ClusterPeerSession connect(
            final ClusterMember remoteMember,
            final String principal,
            final Credentials credentials,
            final Consumer<ClusterPeerSession> disconnectionListener)
                throws IOException {

        // Taken from the pool for each connection; its selector is later used to register the new
        // channel for reads, so the handshake and the reads share one context.
        final NetworkContext networkContext = networkContexts.next();

        // The request identifies this server as a cluster peer client offering every unified
        // capability and carries the credentials from the credentials manager. If
        // serverDetailsList throws ConnectionException, no handshake is attempted and the
        // exception propagates.
        final ConnectionHandshakeResult handshakeResult =
            cascadeDriver.connect(
                serverDetailsList(remoteMember),
                networkContext,
                new ConnectionRequest(
                    ProtocolVersion.CURRENT_VERSION,
                    InternalConnectionType.CLUSTER_PEER_CLIENT,
                    ConnectionCapabilities.UNIFIED_ALL_CAPABILITIES,
                    principal,
                    credentials,
                    Collections.singletonMap(
                        "SERVER_UUID",
                        localMember.getUuid()),
                    0),
                ConnectionHandshakeEventListener.NOOP,
                Integer.MAX_VALUE);

        // Supplies the session id and protocol version for createSession and is also an input to
        // the message channel factory.
        final ConnectionResponse connectionResponse =
            handshakeResult.getConnectionResponse();

        // Creates the message channel and registers it only if the
        // lifecycle is still open
        final MessageChannelSetup messageChannelSetup = (
            multiplexerClient,
            messageChannelListener,
            lifecycle) -> {

            // The channel is built even when the lifecycle has already closed; only registration
            // and reading below depend on the lifecycle state.
            final MessageChannel messageChannel =
                handshakeResult.getMessageChannelFactory()
                    .create(
                        connectionResponse,
                        handshakeResult.getChannel(),
                        handshakeResult.getServerDetails(),
                        InternalConnectionType.CLUSTER_PEER_CLIENT,
                        ConnectionCapabilities.UNIFIED_ALL_CAPABILITIES,
                        multiplexerClient,
                        messageChannelListener,
                        Integer.MAX_VALUE);

            // If the session closed before setup ran, the channel is neither registered nor read,
            // so no replication stream is started for it.
            if (lifecycle.open()) {
                // outboundReplicationStreams::onNewSession is handed to the multiplexer client
                // together with the channel, tying replication to the registered channel.
                multiplexerClient.register(
                    messageChannel,
                    outboundReplicationStreams::onNewSession);

                // The new connection will now read from the channel
                // selector.
                networkContext.getSelector()
                    .registerForInitialRead(
                        inboundExecutionPool,
                        configuration.getInputBufferSize(),
                        (ReadChannelHandler)messageChannel,
                        handshakeResult.getInitialBuffer());
            }
        };

        // The disconnection listener is adapted to the two-argument callback createSession
        // expects; only the session is passed on and the second argument is dropped.
        return createSession(
            connectionResponse.getSessionId(),
            connectionResponse.getProtocolVersion(),
            configuration.getConnectorConfig(),
            configuration.getOutboundQueueConfiguration(),
            localMember,
            remoteMember,
            (c,t) -> disconnectionListener.accept(c),
            messageChannelSetup);
    }

    /**
     * Builds the candidates the cascade driver is given: a TLS entry first, then a plain entry,
     * each included only if enabled in configuration. With both disabled the list is empty. Port
     * resolution can throw ConnectionException before anything is added.
     */
    private List<ServerDetails> serverDetailsList(final ClusterMember remoteMember)
            throws ConnectionException {

        final List<ServerDetails> result = new ArrayList<>();
        if (configuration.tryTLSConnection()) {
            final ServerDetailsImpl secureDetails =
                createServerDetails(remoteMember, true);
            // A fresh SSL context is requested from the shared supplier on every call; with the
            // default supplier this is null.
            secureDetails.setSSLContext(sslContextFactory.get());
            result.add(secureDetails);
        }
        // When both transports are enabled the list holds two entries for the same host and port,
        // differing only in the TLS flag.
        if (configuration.tryPlainConnection()) {
            final ServerDetailsImpl details =
                createServerDetails(remoteMember, false);
            result.add(details);
        }

        return result;
    }

    /**
     * A configured port wins; otherwise the peer's published ephemeral port is used. Example: a
     * member configured with 8080 returns 8080 without any lookup; a member with 0 whose published
     * port is 41234 returns 41234. Because createServerDetails calls this per entry, the lookup
     * runs twice when both transports are enabled.
     */
    private int resolvePort(final ClusterMember remoteMember)
            throws ConnectionException {

        final int port = remoteMember.getPort();
        if (port != 0) {
            // Member is configured locally
            return port;
        }

        // Member is configured remotely. Check if remote has started and
        // published ephemeral port.

        final int remoteEphemeralPort = remoteEphemeralPorts.getPort(remoteMember);
        // A zero from the lookup means the peer has not yet published a port; the connection fails
        // with ConnectionException rather than trying port 0.
        if (remoteEphemeralPort == 0) {
            throw new ConnectionException(
                remoteMember + " has not published its port");
        }

        return remoteEphemeralPort;
    }

    /**
     * Every entry uses the WebSocket transport with the path "/diffusion"; only the TLS flag
     * differs between the TLS and plain entries.
     */
    private ServerDetailsImpl createServerDetails(
            final ClusterMember remoteMember,
            final boolean tls) throws ConnectionException {

        final ServerDetailsImpl serverDetails = new ServerDetailsImpl(
            SessionAttributes.Transport.WEBSOCKET,
            remoteMember.getHost(),
            resolvePort(remoteMember),
            tls,
            "/diffusion");

        // Buffer sizes and the local socket address come from configuration and are the same for
        // both TLS and plain entries.
        serverDetails.setInputBufferSize(configuration.getInputBufferSize());
        serverDetails.setOutputBufferSize(configuration.getOutputBufferSize());
        serverDetails.setLocalSocketAddress(configuration.getLocalSocketAddress());

        return serverDetails;
    }

    /**
     * onCloseInitiated is always called first. A peer removed from the cluster is sent a close and
     * unregistered; for any other reason the message channel is closed and unregistered with an
     * empty completion action.
     */
    @Override
    protected Consumer<ClusterPeerSession.CloseReason> createCloseInitiatedBehaviour(
            final ClusterPeerSessionMultiplexerClient multiplexerClient) {

        return closeReason -> {
            multiplexerClient.onCloseInitiated();
            if (closeReason == ClusterPeerSession.CloseReason.PEER_REMOVED_FROM_CLUSTER) {
                multiplexerClient.sendCloseAndUnregister();
            }
            else {
                // Close the message channel with no completion action
                multiplexerClient.closeMessageChannelAndUnregister(() -> {});
            }
        };
    }
}
