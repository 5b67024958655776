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
 * Factory class for outbound {@link ClusterPeerSession}s.
 * <P>
 * This factory connects to a remote cluster member, using a {@link NetworkContext} taken from a pool. The resulting
 * message channel is registered with the {@link ClusterPeerSessionMultiplexerClient} and with the selector of the
 * network context so that messages from the remote member can be received.
 */
public final class OutboundClusterPeerSessionFactoryImpl extends AbstractClusterPeerSessionFactory implements
    OutboundClusterPeerSessionFactory {

    private final NetworkContextPool networkContexts;
    private final ClusterPeerCredentialsManager credentialsManager;
    private final CascadeDriver cascadeDriver;
    private final ExecutionPool inboundExecutionPool;
    private final ClusterMember localMember;
    private final OutboundClusterPeerServerConfiguration configuration;
    private final OutboundReplicationStreams outboundReplicationStreams;
    private static volatile Supplier<SSLContext> sslContextFactory = () -> null;

    public static void setSSLContextFactory(
        Supplier<SSLContext> factory) {
        sslContextFactory = factory;
    }

    /**
     * Constructor.
     *
     * @param networkContexts - pool of contexts to associate with the channels
     * @param cascadeDriver - used to open a network connection
     * @param serialisers - factory for the serialisation contexts.
     * @param conversationSetFactory - factory for conversation sets
     * @param messageQueueFactory - factory for the outbound message queues.
     * @param multiplexerManager - service for handling multiple sessions (send).
     * @param serverThreadPools - Thread pools for handling execution of tasks
     * @param localMember - The id for the machine initialising this factory.
     * @param credentialsManager - The credential manager used to generate credentials.
     * @param serviceContext - services these remote nodes make requests to.
     * @param outboundReplicationStreams - The outbound replication streams notified of new sessions.
     * @param partitionOwners - Holder for to the owners for partitions.
     * @param partitionClaimer - Functionality manager for claiming partitions across a cluster.
     * @param topicPartitioning - topic partitioning instance
     * @param topicServices - The topic services.
     * @param serialisedObjectRestorer - Helper to deserialise objects.
     * @param topicTree - The topic tree.
     * @param configuration - the outbound cluster peer configuration.
     * @param partitionReadyTracker - The partition ready tracker used by all partition streams.
     * @param lifecycleFactory - The factory for creating the session lifecycle.
     */
    public OutboundClusterPeerSessionFactoryImpl(
        NetworkContextPool networkContexts,
        CascadeDriver cascadeDriver,
        SerialisationContext serialisers,
        ConversationSetFactory conversationSetFactory,
        ServerOutboundMessageQueueFactory messageQueueFactory,
        MultiplexerManager multiplexerManager,
        ServerThreadPools serverThreadPools,
        ClusterMember localMember,
        ClusterPeerCredentialsManager credentialsManager,
        ClusterPeerConnectionCommandServices serviceContext,
        OutboundReplicationStreams outboundReplicationStreams,
        PartitionOwners partitionOwners,
        PartitionClaimer partitionClaimer,
        TopicPartitioning topicPartitioning,
        TopicServices topicServices,
        SerialisedObjectRestorer serialisedObjectRestorer,
        TopicTree topicTree,
        OutboundClusterPeerServerConfiguration configuration,
        PartitionReadyTracker partitionReadyTracker,
        ClusterPeerSessionLifecycleFactory lifecycleFactory) {

        this(networkContexts,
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
            lifecycleFactory);
    }

    /**
     * Constructor.
     *
     * @param networkContexts - pool of contexts to associate with the channels
     * @param cascadeDriver - used to open a network connection
     * @param serialisers - factory for the serialisation contexts.
     * @param conversationSetFactory - factory for conversation sets
     * @param messageQueueFactory - factory for the outbound message queues.
     * @param multiplexerManager - service for handling multiple sessions (send).
     * @param multiplexerClientFactory - factory for the multiplexer client.
     * @param serverThreadPools - Thread pools for handling execution of tasks
     * @param localMember - The id for the machine initialising this factory.
     * @param credentialsManager - The credential manager used to generate credentials.
     * @param serviceContext - services these remote nodes make requests to.
     * @param outboundReplicationStreams - The outbound replication streams notified of new sessions.
     * @param partitionOwners - Holder for to the owners for partitions.
     * @param partitionClaimer - Functionality manager for claiming partitions across a cluster.
     * @param topicPartitioning - topic partitioning instance
     * @param topicServices - The topic services.
     * @param serialisedObjectRestorer - Helper to deserialise objects.
     * @param topicTree - The topic tree.
     * @param configuration - the outbound cluster peer configuration.
     * @param partitionReadyTracker - The partition ready tracker used by all partition streams.
     * @param lifecycleFactory - The factory for creating the session lifecycle.
     */
    /* package */ OutboundClusterPeerSessionFactoryImpl(
        NetworkContextPool networkContexts,
        CascadeDriver cascadeDriver,
        SerialisationContext serialisers,
        ConversationSetFactory conversationSetFactory,
        ServerOutboundMessageQueueFactory messageQueueFactory,
        MultiplexerManager multiplexerManager,
        ClusterPeerSessionMultiplexerClient.Factory multiplexerClientFactory,
        ServerThreadPools serverThreadPools,
        ClusterMember localMember,
        ClusterPeerCredentialsManager credentialsManager,
        ClusterPeerConnectionCommandServices serviceContext,
        OutboundReplicationStreams outboundReplicationStreams,
        PartitionOwners partitionOwners,
        PartitionClaimer partitionClaimer,
        TopicPartitioning topicPartitioning,
        TopicServices topicServices,
        SerialisedObjectRestorer serialisedObjectRestorer,
        TopicTree topicTree,
        OutboundClusterPeerServerConfiguration configuration,
        PartitionReadyTracker partitionReadyTracker,
        ClusterPeerSessionLifecycleFactory lifecycleFactory) {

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
        this.inboundExecutionPool = serverThreadPools.getInboundThreadPool(configuration.getInboundThreadPoolName());
        this.localMember = localMember;
        this.configuration = configuration;
    }

    @Override
    public CompletableFuture<ClusterPeerSession> connect(
        ClusterMember remoteMember,
        Consumer<ClusterPeerSession> disconnectionListener) {

        Function<Pair<String, Credentials>, ClusterPeerSession> connect =
            LambdaCheckedExceptionWorkarounds.rethrowAsCompletionException(
                credentials -> connect(
                    remoteMember,
                    credentials.getFirst(),
                    credentials.getSecond(),
                    disconnectionListener));

        return credentialsManager.generateCredentials().thenApply(connect);
    }

    private ClusterPeerSession connect(
        ClusterMember remoteMember,
        String principal,
        Credentials credentials,
        Consumer<ClusterPeerSession> disconnectionListener) throws IOException {

        NetworkContext networkContext = networkContexts.next();
        ConnectionHandshakeResult handshakeResult =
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
                    0,
                    null),
                ConnectionHandshakeEventListener.NOOP,
                Integer.MAX_VALUE);

        ConnectionResponse connectionResponse = handshakeResult.getConnectionResponse();
        MessageChannelSetup messageChannelSetup = (multiplexerClient, messageChannelListener, lifecycle) -> {
            MessageChannel messageChannel =
                handshakeResult.getMessageChannelFactory().create(
                    connectionResponse,
                    handshakeResult.getChannel(),
                    handshakeResult.getServerDetails(),
                    InternalConnectionType.CLUSTER_PEER_CLIENT,
                    ConnectionCapabilities.UNIFIED_ALL_CAPABILITIES,
                    multiplexerClient,
                    messageChannelListener,
                    Integer.MAX_VALUE);

            if (lifecycle.open()) {
                multiplexerClient.register(
                    messageChannel,
                    outboundReplicationStreams::onNewSession);

                networkContext.getSelector().registerForInitialRead(
                    inboundExecutionPool,
                    configuration.getInputBufferSize(),
                    (ReadChannelHandler) messageChannel,
                    handshakeResult.getInitialBuffer());
            }
        };

        return createSession(
            connectionResponse.getSessionId(),
            connectionResponse.getProtocolVersion(),
            configuration.getConnectorConfig(),
            configuration.getOutboundQueueConfiguration(),
            localMember,
            remoteMember,
            (c, t) -> disconnectionListener.accept(c),
            messageChannelSetup);
    }

    private List<ServerDetails> serverDetailsList(ClusterMember remoteMember) {
        List<ServerDetails> result = new ArrayList<>();
        if (configuration.tryTLSConnection()) {
            ServerDetailsImpl secureDetails = createServerDetails(remoteMember, true);
            secureDetails.setSSLContext(sslContextFactory.get());
            result.add(secureDetails);
        }

        if (configuration.tryPlainConnection()) {
            result.add(createServerDetails(remoteMember, false));
        }
        return result;
    }

    private ServerDetailsImpl createServerDetails(ClusterMember remoteMember, boolean tls) {
        ServerDetailsImpl serverDetails = new ServerDetailsImpl(
            SessionAttributes.Transport.WEBSOCKET,
            remoteMember.getHost(),
            remoteMember.getPort(),
            tls,
            "/diffusion");
        serverDetails.setInputBufferSize(configuration.getInputBufferSize());
        serverDetails.setOutputBufferSize(configuration.getOutputBufferSize());
        serverDetails.setLocalSocketAddress(configuration.getLocalSocketAddress());
        serverDetails.disableSSLHostVerification();
        return serverDetails;
    }

    @Override
    protected Consumer<ClusterPeerSession.CloseReason> createCloseInitiatedBehaviour(
        ClusterPeerSessionMultiplexerClient multiplexerClient) {

        return closeReason -> {
            if (closeReason == ClusterPeerSession.CloseReason.SERVER_REMOVED_FROM_CLUSTER) {
                multiplexerClient.sendCloseAndUnregister();
            } else {
                multiplexerClient.closeMessageChannelAndUnregister(() -> { });
            }
        };
    }
}
