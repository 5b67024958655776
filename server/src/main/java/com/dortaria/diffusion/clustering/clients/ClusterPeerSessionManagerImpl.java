/*
 * Accepts inbound connections from other cluster members and turns each into a cluster peer
 * session. The public acceptConnection checks the connection type and negotiates the protocol. It
 * then finds the Hazelcast member whose "diffusion.id" attribute matches the request's server UUID
 * and checks the credentials asynchronously. On success the private overload builds the session
 * through the inherited createSession, handing it a channel-setup callback, and the listener is
 * given the new session. On failure the handshake is answered with PEER_CONNECTION_FAILED. The
 * close behaviour supplied to the base class always tells the multiplexer client that closing has
 * started, and closes the channel unless the peer was removed from the cluster.
 */
package com.dortaria.diffusion.clustering.clients;

import com.hazelcast.cluster.Cluster;
import com.hazelcast.core.HazelcastInstance;
import com.dortaria.diffusion.api.config.SessionConfig;
import com.dortaria.diffusion.api.internal.connection.InternalConnectionType;
import com.dortaria.diffusion.client.types.Credentials;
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
 * Implementation of {@link ClusterPeerSessionManager} that accepts cluster peer connections and creates sessions.
 *
 */
public final class ClusterPeerSessionManagerImpl
        extends AbstractClusterPeerSessionFactory
        implements ClusterPeerSessionManager {

    private static final Logger LOG = I18nLogger.getLogger(
            ClusterPeerSessionManagerImpl.class);

    /**
     * Supplies a fresh session token for each successful connection response.
     */
    private final SessionTokenGenerator sessionTokenGenerator;
    private final ClusterPeerCredentialsManager credentialsValidator;
    /**
     * Picks the protocol version from the one the peer requested; the result is used in both the
     * success and the failure response.
     */
    private final ProtocolNegotiator protocolNegotiator;
    /**
     * Maps a session config to outbound queue settings; its maximum queue size goes to the
     * handshake, and a copy of it with conflation off goes to the session.
     */
    private final ServerMessageQueueConfiguration messageQueueConfiguration;
    /**
     * Gives a per-member consumer for each accepted inbound connection and receives the
     * session-closed callback.
     */
    private final ClusterPeerSessionListener listener;
    /**
     * Told about each new session, but only after its success response has been written on the
     * multiplexer.
     */
    private final OutboundReplicationStreams outboundReplicationStreams;
    /**
     * Membership is searched on every connection attempt to resolve the peer's UUID to a member.
     */
    private final Cluster cluster;

    /**
     * Constructor.
     */
    public ClusterPeerSessionManagerImpl(
            SessionTokenGenerator sessionTokenGenerator,
            ClusterPeerCredentialsManager credentialsValidator,
            SerialisationContext serialisers,
            ConversationSetFactory conversationSetFactory,
            ProtocolNegotiator protocolNegotiator,
            ServerMessageQueueConfiguration messageQueueConfiguration,
            ServerOutboundMessageQueueFactory messageQueueFactory,
            MultiplexerManager multiplexerManager,
            ClusterPeerConnectionCommandServices serviceContext,
            ClusterPeerSessionListener listener,
            OutboundReplicationStreams outboundReplicationStreams,
            PartitionOwners partitionOwners,
            PartitionClaimer partitionClaimer,
            TopicPartitioning topicPartitioning,
            TopicServices topicServices,
            SerialisedObjectRestorer serialisedObjectRestorer,
            TopicTree topicTree,
            HazelcastInstance hz,
            PartitionReadyTracker partitionReadyTracker,
            ClusterPeerSessionLifecycleFactory lifecycleFactory) {
        // Passes ClusterPeerSessionMultiplexerClientImpl::new as the multiplexer client factory
        // and takes the cluster from the Hazelcast instance; the package-private constructor
        // accepts both directly.
        this(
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

    /* package */ ClusterPeerSessionManagerImpl(
            SessionTokenGenerator sessionTokenGenerator,
            ClusterPeerCredentialsManager credentialsValidator,
            SerialisationContext serialisers,
            ConversationSetFactory conversationSetFactory,
            ProtocolNegotiator protocolNegotiator,
            ServerMessageQueueConfiguration messageQueueConfiguration,
            ServerOutboundMessageQueueFactory messageQueueFactory,
            MultiplexerManager multiplexerManager,
            ClusterPeerSessionMultiplexerClient.Factory multiplexerClientFactory,
            ClusterPeerConnectionCommandServices serviceContext,
            ClusterPeerSessionListener listener,
            OutboundReplicationStreams outboundReplicationStreams,
            PartitionOwners partitionOwners,
            PartitionClaimer partitionClaimer,
            TopicPartitioning topicPartitioning,
            TopicServices topicServices,
            SerialisedObjectRestorer serialisedObjectRestorer,
            TopicTree topicTree,
            Cluster cluster,
            PartitionReadyTracker partitionReadyTracker,
            ClusterPeerSessionLifecycleFactory lifecycleFactory) {
        // The base class holds the collaborators shared by session construction; the fields
        // assigned below are used only on the acceptance path in this class.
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
        this.sessionTokenGenerator = sessionTokenGenerator;
        this.credentialsValidator = credentialsValidator;
        this.protocolNegotiator = protocolNegotiator;
        this.messageQueueConfiguration = messageQueueConfiguration;
        this.listener = listener;
        this.outboundReplicationStreams = outboundReplicationStreams;
        this.cluster = cluster;
    }

    /**
     * Returns before any session exists: the session is built, or the handshake rejected, only
     * when the credential check completes.
     */
    @Override
    public void acceptConnection(
            final SessionConfig sessionConfig,
            final ConnectionRequest connectionRequest,
            final MessageChannelFactory<MessageChannelListener> messageChannelFactory,
            final InboundHandshake handshake,
            final InternalSessionId sessionId) {

        // A wrong connection type fails straight away on the caller's thread, before credentials
        // are checked, so no handshake response is sent for it.
        if (!InternalConnectionType.CLUSTER_PEER_CLIENT.equals(connectionRequest.getConnectionType())) {
            throw new IllegalArgumentException("Cluster peer sessions must have the correct connection type");
        }
        final String principal = connectionRequest.getPrincipal();
        final Credentials credentials = connectionRequest.getCredentials();

        // Negotiated once up front so that the accept path and the reject path answer with the
        // same protocol version.
        final ProtocolVersion negotiatedProtocol = protocolNegotiator.calculateProtocol(
                connectionRequest.getProtocolVersion());
        final String uuid = connectionRequest.getServerUUID();

        // The Optional is empty if no current member carries a "diffusion.id" attribute equal to
        // the request's UUID.
        Optional<HazelcastClusterMember> clusterMember = cluster
                .getMembers()
                .stream()
                .filter(m -> m.getAttribute("diffusion.id").equals(uuid))
                .map(HazelcastClusterMember::new)
                .findFirst();

        // exceptionally is chained after thenAccept, so it catches a failed credential check and
        // also any exception thrown while building the session, including get() on an empty member
        // lookup; either way the peer receives PEER_CONNECTION_FAILED.
        credentialsValidator.checkCredentials(principal, credentials)
                .thenAccept(v -> {
                    LOG.trace("Accepting connection attempt by cluster peer sessions");
                    final ClusterMember remoteMember = clusterMember.get();
                    // The listener's consumer is obtained before the session is created and is
                    // given the session only once createSession has returned it.
                    final Consumer<ClusterPeerSession> onInboundConnection =
                            listener.onInboundClusterPeerConnection(remoteMember);
                    final ClusterPeerSession clusterPeerSession = acceptConnection(
                            sessionConfig,
                            connectionRequest,
                            messageChannelFactory,
                            handshake,
                            negotiatedProtocol,
                            remoteMember,
                            sessionId);
                    onInboundConnection.accept(clusterPeerSession);
                }).exceptionally(
                    throwable -> {
                        LOG.debug("Rejected connection attempt by cluster peer sessions", throwable);
                        handshake.respond(ConnectionResponse.createResponse(
                            negotiatedProtocol,
                            ResponseCode.PEER_CONNECTION_FAILED));
                        // exceptionally must return a value for the Void stage, so null is
                        // returned after the failure response has been sent.
                        return null;
                    });
    }

    /**
     * Builds the session for an authenticated peer. The queue configuration is derived here, and
     * the channel setup is deferred into a callback that createSession invokes with the
     * multiplexer client, channel listener and lifecycle.
     */
    private ClusterPeerSession acceptConnection(
            final SessionConfig sessionConfig,
            final ConnectionRequest connectionRequest,
            final MessageChannelFactory<MessageChannelListener> messageChannelFactory,
            final InboundHandshake handshake,
            final ProtocolVersion negotiatedProtocol,
            final ClusterMember remoteMember,
            final InternalSessionId sessionId) {

        final OutboundQueueConfiguration queueConfiguration = messageQueueConfiguration.getConfiguration(
                sessionConfig);

        final MessageChannelSetup messageChannelSetup =
                (multiplexerClient, messageChannelListener, lifecycle) -> {
                    // Peer connections have no message size limit; the same value goes to the
                    // channel and into the connection response, so both sides agree.
                    final int maxMessageSize = Integer.MAX_VALUE;
                    final MessageChannel messageChannel =
                            messageChannelFactory.create(
                                    new ConnectionInfo(connectionRequest.getConnectionType(),
                                            connectionRequest.getCapabilities(),
                                            negotiatedProtocol,
                                            connectionRequest.getReconnectionTimeout()),
                                    multiplexerClient,
                                    messageChannelListener,
                                    maxMessageSize);

                    // The success response carries the session id, a new token from the generator,
                    // the ping frequency from the session config and the unlimited message size.
                    final ConnectionResponse connectionResponse = ConnectionResponse.createConnectionResponse(
                            negotiatedProtocol,
                            sessionId,
                            sessionTokenGenerator.next(),
                            sessionConfig.getSystemPingFrequency(),
                            maxMessageSize);

                    final ByteBuffer formattedResponse;
                    // handshake.complete produces the formatted response bytes, which are written
                    // to the channel later, once the multiplexer state is available.
                    try {
                        formattedResponse =
                                handshake.complete(
                                        connectionResponse,
                                        messageChannel,
                                        queueConfiguration.getMaximumQueueSize());
                    }
                    catch (IOException e) {
                        // The setup lambda cannot throw a checked exception, so an IOException is
                        // rethrown unchecked.
                        throw new RuntimeException(e);
                    }

                    multiplexerClient.register(
                            messageChannel,
                            (state, mc) -> {
                                // The response is written and replication streams started only if
                                // the lifecycle opens; if it does not open, neither step happens.
                                // The response goes out before onNewSession is called.
                                if (lifecycle.open()) {
                                    // multiplexer state selected
                                    messageChannel.writeResponse(
                                            formattedResponse,
                                            state.getByteBufferPool(),
                                            multiplexerClient);
                                    outboundReplicationStreams.onNewSession(state, mc);
                                }
                            });
                };

        // The remote member is passed for two separate parameters, and closed sessions are
        // reported to listener::onClusterPeerSessionClosed.
        final ClusterPeerSession session = createSession(
                sessionId,
                negotiatedProtocol,
                sessionConfig,
                // Conflation is disabled for cluster peer sessions
                queueConfiguration.withConflation(false),
                remoteMember,
                remoteMember,
                listener::onClusterPeerSessionClosed,
                messageChannelSetup);

        LOG.debug("Accepted {}", session);
        return session;
    }

    /**
     * The multiplexer client is told about every close. For PEER_REMOVED_FROM_CLUSTER the channel
     * is not closed here; when a peer sends a close request, the channel listener closes and
     * unregisters the channel itself.
     */
    @Override
    protected Consumer<ClusterPeerSession.CloseReason> createCloseInitiatedBehaviour(ClusterPeerSessionMultiplexerClient multiplexerClient) {
        return closeReason -> {
            multiplexerClient.onCloseInitiated();
            if (closeReason != ClusterPeerSession.CloseReason.PEER_REMOVED_FROM_CLUSTER) {
                multiplexerClient.closeMessageChannelAndUnregister(() -> { /* no op */ });
            }
        };
    }
}
