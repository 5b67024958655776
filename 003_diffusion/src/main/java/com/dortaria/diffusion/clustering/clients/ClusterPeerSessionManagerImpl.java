/*
 * Accepts inbound connections from other cluster servers and turns each into a cluster peer
 * session. acceptConnection checks the connection type, negotiates the protocol and looks up the
 * Hazelcast member whose diffusion.id attribute matches the SERVER_UUID session property, then
 * waits for the asynchronous credential check. On success the private overload builds the session
 * through the inherited createSession, passing a setup step that creates the message channel,
 * completes the handshake and registers with the multiplexer. On any failure the handshake is
 * answered with PEER_CONNECTION_FAILED. The listener is told of each accepted session and, through
 * the close callback, of each closed one.
 */
package com.dortaria.diffusion.clustering.clients;

import com.hazelcast.cluster.Cluster;
import com.hazelcast.core.HazelcastInstance;
import com.dortaria.diffusion.api.config.SessionConfig;
import com.dortaria.diffusion.api.internal.connection.InternalConnectionType;
import com.dortaria.diffusion.client.types.Credentials;
import com.dortaria.diffusion.clients.identity.SessionIdGenerator;
import com.dortaria.diffusion.clients.manager.ClusterPeerSessionManager;
import com.dortaria.diffusion.clients.token.SessionTokenGenerator;
import com.dortaria.diffusion.clustering.ClusterMember;
import com.dortaria.diffusion.clustering.authentication.ClusterPeerCredentialsManager;
import com.dortaria.diffusion.comms.connection.ConnectionInfo;
import com.dortaria.diffusion.comms.connection.ProtocolVersion;
import com.dortaria.diffusion.comms.connection.request.ConnectionRequest;
import com.dortaria.diffusion.comms.connection.response.ConnectionResponse;
import com.dortaria.diffusion.comms.connection.response.ProtocolNegotiator;
import com.dortaria.diffusion.comms.connection.response.ResponseCode;
import com.dortaria.diffusion.comms.connection.server.InboundHandshake;
import com.dortaria.diffusion.conversation.ConversationSetFactory;
import com.dortaria.diffusion.hazelcast.cluster.HazelcastClusterMember;
import com.dortaria.diffusion.io.serialisation.SerialisationContext;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.message.MessageChannel;
import com.dortaria.diffusion.message.MessageChannelListener;
import com.dortaria.diffusion.messagechannel.MessageChannelFactory;
import com.dortaria.diffusion.messagequeue.OutboundQueueConfiguration;
import com.dortaria.diffusion.messagequeue.ServerMessageQueueConfiguration;
import com.dortaria.diffusion.messagequeue.ServerOutboundMessageQueueFactory;
import com.dortaria.diffusion.multiplexer.server.MultiplexerManager;
import com.dortaria.diffusion.replication.SerialisedObjectRestorer;
import com.dortaria.diffusion.replication.partitions.PartitionClaimer;
import com.dortaria.diffusion.replication.partitions.PartitionOwners;
import com.dortaria.diffusion.replication.partitions.PartitionReadyTracker;
import com.dortaria.diffusion.replication.streams.outbound.OutboundReplicationStreams;
import com.dortaria.diffusion.replication.topic.log.TopicPartitioning;
import com.dortaria.diffusion.session.impl.InternalSessionId;
import com.dortaria.diffusion.topic.TopicServices;
import com.dortaria.diffusion.topics.TopicTree;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Optional;
import java.util.function.Consumer;

import org.slf4j.Logger;

/**
 * Default implementation of {@link ClusterPeerSessionManager}.
 *
 */
public final class ClusterPeerSessionManagerImpl extends AbstractClusterPeerSessionFactory implements ClusterPeerSessionManager {
    private static final Logger LOG = I18nLogger.getLogger(ClusterPeerSessionManagerImpl.class);

    private final SessionIdGenerator sessionIdGenerator;
    private final SessionTokenGenerator sessionTokenGenerator;
    /**
     * Checks the peer's principal and credentials; its result completes later, so acceptance
     * continues in a callback.
     */
    private final ClusterPeerCredentialsManager credentialsValidator;
    private final ProtocolNegotiator protocolNegotiator;
    private final ServerMessageQueueConfiguration messageQueueConfiguration;
    /**
     * Supplies the per-member consumer for newly accepted sessions and receives session close
     * notifications.
     */
    private final ClusterPeerSessionListener listener;
    private final OutboundReplicationStreams outboundReplicationStreams;
    /**
     * Used only to find the remote member among the current Hazelcast members.
     */
    private final Cluster cluster;

    /**
     * Takes the Cluster from the Hazelcast instance and uses the
     * ClusterPeerSessionMultiplexerClientImpl constructor as the multiplexer client factory;
     * everything else is passed on unchanged.
     */
    public ClusterPeerSessionManagerImpl(
        final SessionIdGenerator sessionIdGenerator,
        final SessionTokenGenerator sessionTokenGenerator,
        final ClusterPeerCredentialsManager credentialsValidator,
        SerialisationContext serialisers,
        final ConversationSetFactory conversationSetFactory,
        final ProtocolNegotiator protocolNegotiator,
        final ServerMessageQueueConfiguration messageQueueConfiguration,
        final ServerOutboundMessageQueueFactory messageQueueFactory,
        final MultiplexerManager multiplexerManager,
        ClusterPeerConnectionCommandServices serviceContext,
        ClusterPeerSessionListener listener,
        OutboundReplicationStreams outboundReplicationStreams,
        PartitionOwners partitionOwners,
        PartitionClaimer partitionClaimer,
        final TopicPartitioning topicPartitioning,
        final TopicServices topicServices,
        final SerialisedObjectRestorer serialisedObjectRestorer,
        final TopicTree topicTree,
        HazelcastInstance hz,
        PartitionReadyTracker partitionReadyTracker,
        ClusterPeerSessionLifecycleFactory lifecycleFactory) {

        this(
            sessionIdGenerator,
            sessionTokenGenerator,
            credentialsValidator,
            serialisers,
            conversationSetFactory,
            protocolNegotiator,
            messageQueueConfiguration,
            messageQueueFactory,
            multiplexerManager,
            ClusterPeerSessionMultiplexerClientImpl::new,
            serviceContext,
            listener,
            outboundReplicationStreams,
            partitionOwners,
            partitionClaimer,
            topicPartitioning,
            topicServices,
            serialisedObjectRestorer,
            topicTree,
            hz.getCluster(),
            partitionReadyTracker,
            lifecycleFactory);
    }

    /**
     * Package-visible constructor that receives the multiplexer client factory and Cluster
     * directly instead of deriving them.
     */
    ClusterPeerSessionManagerImpl(
        final SessionIdGenerator sessionIdGenerator,
        final SessionTokenGenerator sessionTokenGenerator,
        final ClusterPeerCredentialsManager credentialsValidator,
        SerialisationContext serialisers,
        final ConversationSetFactory conversationSetFactory,
        final ProtocolNegotiator protocolNegotiator,
        final ServerMessageQueueConfiguration messageQueueConfiguration,
        final ServerOutboundMessageQueueFactory messageQueueFactory,
        final MultiplexerManager multiplexerManager,
        ClusterPeerSessionMultiplexerClient.Factory multiplexerClientFactory,
        ClusterPeerConnectionCommandServices serviceContext,
        ClusterPeerSessionListener listener,
        OutboundReplicationStreams outboundReplicationStreams,
        PartitionOwners partitionOwners,
        PartitionClaimer partitionClaimer,
        final TopicPartitioning topicPartitioning,
        final TopicServices topicServices,
        final SerialisedObjectRestorer serialisedObjectRestorer,
        final TopicTree topicTree,
        Cluster cluster,
        PartitionReadyTracker partitionReadyTracker,
        ClusterPeerSessionLifecycleFactory lifecycleFactory) {

        // Serialisation, multiplexing, queue and partition collaborators go to the shared session
        // factory; only those used for identity, handshake, credentials and member lookup are kept
        // here.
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

        this.sessionIdGenerator = sessionIdGenerator;
        this.sessionTokenGenerator = sessionTokenGenerator;
        this.credentialsValidator = credentialsValidator;
        this.protocolNegotiator = protocolNegotiator;
        this.messageQueueConfiguration = messageQueueConfiguration;
        this.listener = listener;
        this.outboundReplicationStreams = outboundReplicationStreams;
        this.cluster = cluster;
    }

    @Override
    public void acceptConnection(
        final SessionConfig sessionConfig,
        final ConnectionRequest connectionRequest,
        final MessageChannelFactory<MessageChannelListener> messageChannelFactory,
        final InboundHandshake handshake) {

        // A wrong connection type fails fast with an exception, before credentials are checked and
        // without any handshake response from this method.
        if (!InternalConnectionType.CLUSTER_PEER_CLIENT.equals(connectionRequest.getConnectionType())) {
            throw new IllegalArgumentException("Cluster peer sessions must have the correct connection type");
        }

        String principal = connectionRequest.getPrincipal();
        Credentials credentials = connectionRequest.getCredentials();
        // Negotiated before the asynchronous step because both the success path and the rejection
        // response need it.
        final ProtocolVersion negotiatedProtocol =
            protocolNegotiator.calculateProtocol(connectionRequest.getProtocolVersion());

        // The lookup runs before credentials are checked, against the membership seen at this
        // moment, and keeps only the first member whose diffusion.id attribute equals the proposed
        // SERVER_UUID.
        String uuid = (String) connectionRequest.getProposedSessionProperties().get("SERVER_UUID");
        Optional<HazelcastClusterMember> clusterMember = cluster
            .getMembers()
            .stream()
            .filter(m -> m.getAttribute("diffusion.id").equals(uuid))
            .map(HazelcastClusterMember::new)
            .findFirst();

        // The session is only built after checkCredentials succeeds. Any exception thrown inside
        // this callback, including one from get() on an empty member lookup, fails the chained
        // stage and so also reaches the exceptionally handler below.
        credentialsValidator.checkCredentials(principal, credentials).thenAccept(v -> {
            LOG.trace("Accepting connection attempt by cluster peer sessions");
            ClusterMember remoteMember = clusterMember.get();
            // The listener is handed the remote member first and gets back a consumer, which
            // receives the session only after it has been created.
            Consumer<ClusterPeerSession> onInboundConnection = listener.onInboundClusterPeerConnection(remoteMember);

            ClusterPeerSession clusterPeerSession = acceptConnection(
                sessionConfig,
                connectionRequest, messageChannelFactory,
                handshake,
                negotiatedProtocol,
                remoteMember);

            onInboundConnection.accept(clusterPeerSession);
        }).exceptionally(throwable -> {
            // Handles both rejected credentials and failures while accepting; the peer is answered
            // with PEER_CONNECTION_FAILED under the negotiated protocol. Returning null completes
            // the stage normally, so the failure goes no further.
            LOG.debug("Rejected connection attempt by cluster peer sessions", throwable);

            handshake.respond(ConnectionResponse.createResponse(
                        negotiatedProtocol,
                        ResponseCode.PEER_CONNECTION_FAILED));

            return null;
        });
    }

    /**
     * Builds the session for an authenticated peer: allocates a new session id, picks the outbound
     * queue configuration for the session config, and defines the channel setup that createSession
     * runs with the multiplexer client, channel listener and lifecycle it supplies.
     */
    private ClusterPeerSession acceptConnection(
        final SessionConfig sessionConfig,
        final ConnectionRequest connectionRequest,
        final MessageChannelFactory<MessageChannelListener> messageChannelFactory,
        final InboundHandshake handshake,
        final ProtocolVersion negotiatedProtocol,
        final ClusterMember remoteMember) {
        final InternalSessionId sessionId = sessionIdGenerator.next();
        final OutboundQueueConfiguration queueConfiguration = messageQueueConfiguration.getConfiguration(sessionConfig);

        // Steps run in order: create the channel, build the response, complete the handshake, then
        // register with the multiplexer; the formatted response is written only after
        // registration.
        AbstractClusterPeerSessionFactory.MessageChannelSetup messageChannelSetup = (multiplexerClient, messageChannelListener, lifecycle) -> {
            // No limit for cluster peer sessions
            int requestedMaxDetachedMessages = Integer.MAX_VALUE;

            // The same unlimited detached-message maximum goes to the channel here and into the
            // connection response below, so both sides use one value.
            MessageChannel messageChannel = messageChannelFactory.create(
                new ConnectionInfo(
                        connectionRequest.getConnectionType(),
                        connectionRequest.getCapabilities(),
                        negotiatedProtocol,
                        connectionRequest.getReconnectionTimeout()),
                multiplexerClient,
                messageChannelListener,
                requestedMaxDetachedMessages);

            // Build connection response
            ConnectionResponse connectionResponse = ConnectionResponse.createConnectionResponse(
                negotiatedProtocol,
                sessionId,
                sessionTokenGenerator.next(),
                sessionConfig.getSystemPingFrequency(),
                requestedMaxDetachedMessages);

            // Complete the handshake
            final ByteBuffer formattedResponse;
            // complete returns the formatted response bytes without sending them; they are written
            // later from the registration callback, which runs as a multiplexer event after the
            // client is registered.
            try {
                formattedResponse = handshake.complete(
                    connectionResponse,
                    messageChannel,
                    queueConfiguration.getMaximumQueueSize());
            }
            catch (IOException e) {
                // The IOException is rethrown unchecked so it can leave the lambda; it propagates
                // out of the setup step to whoever runs it.
                throw new RuntimeException(e);
            }

            // Register the message channel with the multiplexer
            multiplexerClient.register(messageChannel, (state, recipientState) -> {
                // Both steps depend on lifecycle.open(): if it returns false, no response is
                // written and the replication streams are not told of the session. The response is
                // written before the replication streams are notified.
                if (lifecycle.open()) {
                    // Send first response to the client to complete registration
                    messageChannel.writeResponse(formattedResponse, state.getDirectByteBufferPool(), multiplexerClient);
                    // Notify the outbound replication streams of the new session
                    outboundReplicationStreams.onNewSession(state, recipientState);
                }
                });
        };

        // The session's queue is the per-config queue with conflation turned off; the remote
        // member fills two parameters, and closes are reported to
        // listener.onClusterPeerSessionClosed.
        ClusterPeerSession session = createSession(
            sessionId,
            negotiatedProtocol,
            sessionConfig,
            queueConfiguration.withConflation(false),
            remoteMember,
            remoteMember,
            listener::onClusterPeerSessionClosed,
            messageChannelSetup);

        LOG.debug("Accepted {}", session);

        return session;
    }

    /**
     * When a session starts its own close, the message channel is closed and the client
     * unregistered, except for SERVER_REMOVED_FROM_CLUSTER: where
     * ClusterPeerSessionMessageChannelListener uses that reason, it either closes the channel
     * itself right after or is reacting to a channel that has already closed.
     */
    @Override
    protected Consumer<ClusterPeerSession.CloseReason> createCloseInitiatedBehaviour(
        ClusterPeerSessionMultiplexerClient multiplexerClient) {

        return closeReason -> {
            if (closeReason != ClusterPeerSession.CloseReason.SERVER_REMOVED_FROM_CLUSTER) {
                multiplexerClient.closeMessageChannelAndUnregister(() -> {});
            }
        };
    }
}
