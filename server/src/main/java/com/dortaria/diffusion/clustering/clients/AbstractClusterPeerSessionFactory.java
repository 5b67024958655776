package com.dortaria.diffusion.clustering.clients;

import com.dortaria.diffusion.api.config.SessionConfig;
import com.dortaria.diffusion.api.internal.connection.ConnectionTypeProvider;
import com.dortaria.diffusion.clustering.ClusterMember;
import com.dortaria.diffusion.command.sender.ConversationServiceLocator;
import com.dortaria.diffusion.command.sender.ServiceLocator;
import com.dortaria.diffusion.command.sender.ServiceWiring;
import com.dortaria.diffusion.comms.connection.ProtocolVersion;
import com.dortaria.diffusion.conversation.ConversationSet;
import com.dortaria.diffusion.conversation.ConversationSetFactory;
import com.dortaria.diffusion.io.serialisation.SerialisationContext;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.message.Message;
import com.dortaria.diffusion.messagequeue.OutboundQueueConfiguration;
import com.dortaria.diffusion.messagequeue.ServerOutboundMessageQueue;
import com.dortaria.diffusion.messagequeue.ServerOutboundMessageQueueFactory;
import com.dortaria.diffusion.multiplexer.server.MultiplexerManager;
import com.dortaria.diffusion.multiplexer.server.ServerMultiplexer;
import com.dortaria.diffusion.replication.SerialisedObjectRestorer;
import com.dortaria.diffusion.replication.partitions.PartitionClaimer;
import com.dortaria.diffusion.replication.partitions.PartitionOwners;
import com.dortaria.diffusion.replication.partitions.PartitionReadyTracker;
import com.dortaria.diffusion.replication.streams.inbound.ReplicationStreamRouting;
import com.dortaria.diffusion.replication.streams.inbound.ReplicationStreamRoutingImpl;
import com.dortaria.diffusion.replication.topic.log.TopicPartitioning;
import com.dortaria.diffusion.session.impl.InternalSessionId;
import com.dortaria.diffusion.topic.TopicServices;
import com.dortaria.diffusion.topics.TopicTree;

import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;

/**
 * Base of the factories of cluster peer sessions, inbound and outbound. It
 * builds a session with its outbound queue, its multiplexer client, its life
 * cycle, its service wiring and its replication stream routing; the subclass
 * sets up the message channel and decides what a close does to it.
 */
@ThreadSafe
public abstract class AbstractClusterPeerSessionFactory {

    private static final Logger LOG = I18nLogger.getLogger(AbstractClusterPeerSessionFactory.class);

    private final SerialisationContext serialisers;
    private final ConversationSetFactory conversationSetFactory;
    private final ClusterPeerConnectionCommandServices serviceContext;
    private final MultiplexerManager multiplexerManager;
    private final ClusterPeerSessionMultiplexerClient.Factory multiplexerClientFactory;
    private final ServerOutboundMessageQueueFactory messageQueueFactory;
    private final PartitionOwners partitionOwners;
    private final PartitionClaimer partitionClaimer;
    private final TopicPartitioning topicPartitioning;
    private final TopicServices topicServices;
    private final SerialisedObjectRestorer serialisedObjectRestorer;
    private final TopicTree topicTree;
    private final PartitionReadyTracker partitionReadyTracker;
    private final ClusterPeerSessionLifecycleFactory lifecycleFactory;

    /**
     * Constructor.
     *
     * @param serialisers the serialisers of service requests and responses
     * @param conversationSetFactory creates the conversations of each session
     * @param serviceContext the services that peers may call
     * @param multiplexerManager gives each session a multiplexer
     * @param multiplexerClientFactory creates the multiplexer client of each session
     * @param messageQueueFactory creates the outbound queue of each session
     * @param partitionOwners the partition owners
     * @param partitionClaimer the partition claimer
     * @param topicPartitioning the topic partitioning
     * @param topicServices the topic services
     * @param serialisedObjectRestorer restores the serialised objects that peers replicate
     * @param topicTree the topic tree
     * @param partitionReadyTracker the partition ready tracker
     * @param lifecycleFactory creates the life cycle of each session
     */
    protected AbstractClusterPeerSessionFactory(
        SerialisationContext serialisers,
        ConversationSetFactory conversationSetFactory,
        ClusterPeerConnectionCommandServices serviceContext,
        MultiplexerManager multiplexerManager,
        ClusterPeerSessionMultiplexerClient.Factory multiplexerClientFactory,
        ServerOutboundMessageQueueFactory messageQueueFactory,
        PartitionOwners partitionOwners,
        PartitionClaimer partitionClaimer,
        TopicPartitioning topicPartitioning,
        TopicServices topicServices,
        SerialisedObjectRestorer serialisedObjectRestorer,
        TopicTree topicTree,
        PartitionReadyTracker partitionReadyTracker,
        ClusterPeerSessionLifecycleFactory lifecycleFactory) {

        this.serialisers = serialisers;
        this.conversationSetFactory = conversationSetFactory;
        this.serviceContext = serviceContext;
        this.multiplexerManager = multiplexerManager;
        this.multiplexerClientFactory = multiplexerClientFactory;
        this.messageQueueFactory = messageQueueFactory;
        this.partitionOwners = partitionOwners;
        this.partitionClaimer = partitionClaimer;
        this.topicPartitioning = topicPartitioning;
        this.topicServices = topicServices;
        this.serialisedObjectRestorer = serialisedObjectRestorer;
        this.topicTree = topicTree;
        this.partitionReadyTracker = partitionReadyTracker;
        this.lifecycleFactory = lifecycleFactory;
    }

    /**
     * Creates a session and has its message channel set up.
     *
     * @param sessionId the session ID
     * @param protocolVersion the protocol version agreed with the peer
     * @param sessionConfig the configuration of the session's connector
     * @param queueConfiguration the configuration of the session's outbound queue
     * @param establishingMember the member that established the session
     * @param remoteMember the peer
     * @param closeListener told with the session and the cause, or null, once the session has closed
     * @param messageChannelSetup creates the message channel and opens the life cycle
     * @return the session
     */
    protected final ClusterPeerSession createSession(
        InternalSessionId sessionId,
        ProtocolVersion protocolVersion,
        SessionConfig sessionConfig,
        OutboundQueueConfiguration queueConfiguration,
        ClusterMember establishingMember,
        ClusterMember remoteMember,
        BiConsumer<ClusterPeerSession, Throwable> closeListener,
        MessageChannelSetup messageChannelSetup) {

        final Session session = new Session(sessionId, protocolVersion, establishingMember, remoteMember);

        final ServerMultiplexer multiplexer = multiplexerManager.nextMultiplexer();
        final ServerOutboundMessageQueue queue = messageQueueFactory.create(
            queueConfiguration,
            new ServerOutboundMessageQueueFactory.Callbacks() {
                @Override
                public void notifyLowerThreshold(int lowerThreshold) {
                    LOG.debug("{} outbound queue fell to {}%", session, lowerThreshold);
                }

                @Override
                public void notifyUpperThreshold(int upperThreshold) {
                    LOG.debug("{} outbound queue rose to {}%", session, upperThreshold);
                }

                @Override
                public String getOwner() {
                    return session.toString();
                }
            },
            multiplexer.getSessionClassStatistics(sessionConfig));

        // The multiplexer client closes the session when it can no longer send to the peer.
        final ClusterPeerSessionMultiplexerClient multiplexerClient = multiplexerClientFactory.create(
            multiplexer,
            queue,
            (reason, cause) -> session.closeSession(ClusterPeerSession.CloseReason.CONNECTION_LOST));

        session.init(multiplexerClient, lifecycleFactory.create(createCloseInitiatedBehaviour(multiplexerClient)));

        messageChannelSetup.setUp(
            multiplexerClient,
            new ClusterPeerSessionMessageChannelListener(
                session.lifecycle,
                session,
                serviceContext.getAdapter(),
                multiplexerClient,
                cause -> closeListener.accept(session, cause)),
            session.lifecycle);

        return session;
    }

    /**
     * Creates what a session does to its multiplexer client and message channel when it starts
     * to close.
     *
     * @param multiplexerClient the session's multiplexer client
     * @return the behaviour, given the reason for the close
     */
    protected abstract Consumer<ClusterPeerSession.CloseReason> createCloseInitiatedBehaviour(
        ClusterPeerSessionMultiplexerClient multiplexerClient);

    /**
     * A cluster peer session.
     */
    @ThreadSafe
    private final class Session implements ClusterPeerSession, ServiceWiring {
        private final InternalSessionId sessionId;
        private final ProtocolVersion protocolVersion;
        private final ClusterMember establishingMember;
        private final ClusterMember remoteMember;
        private final ConversationSet conversations = conversationSetFactory.newConversationSet();
        private final ServiceLocator serviceLocator = new ConversationServiceLocator(
            serialisers,
            conversations,
            this,
            ConnectionTypeProvider::clientType,
            () -> getProtocolVersion().asByte(),
            this);
        private final ReplicationStreamRouting replicationStreamRouting = new ReplicationStreamRoutingImpl(
            partitionOwners,
            partitionClaimer,
            topicPartitioning,
            topicServices,
            serialisedObjectRestorer,
            topicTree,
            partitionReadyTracker);
        private volatile ClusterPeerSessionMultiplexerClient multiplexerClient;
        private volatile ClusterPeerSessionLifecycle lifecycle;

        Session(
            InternalSessionId sessionId,
            ProtocolVersion protocolVersion,
            ClusterMember establishingMember,
            ClusterMember remoteMember) {
            this.sessionId = sessionId;
            this.protocolVersion = protocolVersion;
            this.establishingMember = establishingMember;
            this.remoteMember = remoteMember;
        }

        void init(ClusterPeerSessionMultiplexerClient client, ClusterPeerSessionLifecycle sessionLifecycle) {
            multiplexerClient = client;
            lifecycle = sessionLifecycle;
        }

        boolean closeSession(CloseReason reason) {
            return lifecycle.close(this, reason);
        }

        @Override
        public InternalSessionId getSessionId() {
            return sessionId;
        }

        @Override
        public boolean isConnected() {
            return lifecycle.isConnected();
        }

        @Override
        public ServiceWiring getServiceWiring() {
            return this;
        }

        @Override
        public ServiceLocator getServiceLocator() {
            return serviceLocator;
        }

        @Override
        public ConversationSet getConversations() {
            return conversations;
        }

        @Override
        public void close(CloseReason reason) {
            closeSession(reason);
        }

        @Override
        public ProtocolVersion getProtocolVersion() {
            return protocolVersion;
        }

        @Override
        public ClusterMember getEstablishingClusterMember() {
            return establishingMember;
        }

        @Override
        public ReplicationStreamRouting getReplicationStreamRouting() {
            return replicationStreamRouting;
        }

        @Override
        public void send(Message message) {
            multiplexerClient.send(message);
        }

        @Override
        public String toString() {
            return "ClusterPeerSession[" + sessionId + ", " + remoteMember + "]";
        }
    }
}
