/*
 * Receives inbound messages and channel events for one cluster peer session and routes them by
 * message type. Service messages go to the service handler and topic messages to the session's
 * replication stream routing, both only while the lifecycle reports connected. A close request
 * ends the session and then the channel; a message of any other type, or a service message that
 * fails to parse, closes the session as a parsing error. When the channel closes, the lifecycle is
 * closed, the multiplexer client unregistered and the cause passed to onCloseCompleted, all on a
 * thread outside the multiplexer.
 */
package com.dortaria.diffusion.clustering.clients;

import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.message.ClientTopicMessage;
import com.dortaria.diffusion.message.CloseRequestMessage;
import com.dortaria.diffusion.message.Message;
import com.dortaria.diffusion.message.MessageChannelClosedReason;
import com.dortaria.diffusion.message.MessageChannelListener;
import com.dortaria.diffusion.message.ParseMessageException;
import com.dortaria.diffusion.message.ServiceMessage;
import com.dortaria.diffusion.multiplexer.MultiplexerState;
import com.dortaria.diffusion.v4.adapters.ServiceMessageHandler;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import org.slf4j.Logger;

final class ClusterPeerSessionMessageChannelListener implements MessageChannelListener {
    /**
     * Shared by all instances so each listener gets its own key; once 2^32 listeners have been
     * created, getAndIncrement wraps around and keys start to repeat.
     */
    private static final AtomicInteger INBOUND_THREAD_AFFINITY_KEY_GENERATOR = new AtomicInteger();

    private static final Logger LOG = I18nLogger.getLogger(ClusterPeerSessionMessageChannelListener.class);

    private final ClusterPeerSessionLifecycle lifecycle;
    private final ClusterPeerSession client;
    private final ServiceMessageHandler<ClusterPeerSession> serviceAdapter;
    private final ClusterPeerSessionMultiplexerClient multiplexerClient;
    /**
     * Receives the channel-close cause after the session has been closed and the client
     * unregistered.
     */
    private final Consumer<Throwable> onCloseCompleted;
    private final Integer threadAffinityKey;

    ClusterPeerSessionMessageChannelListener(
        ClusterPeerSessionLifecycle lifecycle,
        ClusterPeerSession client,
        ServiceMessageHandler<ClusterPeerSession> serviceAdapter,
        ClusterPeerSessionMultiplexerClient multiplexerClient,
        Consumer<Throwable> onCloseCompleted) {

        this.lifecycle = lifecycle;
        this.client = client;
        this.serviceAdapter = serviceAdapter;
        this.multiplexerClient = multiplexerClient;
        this.onCloseCompleted = onCloseCompleted;
        this.threadAffinityKey = INBOUND_THREAD_AFFINITY_KEY_GENERATOR.getAndIncrement();
    }

    @Override
    public void messageReceived(Message message) {
        if (message instanceof ServiceMessage) {
            final ServiceMessage serviceMessage = (ServiceMessage) message;
            try {
                // client may have been disconnected between the invocation of this method and here,
                // so check the state before handling the message
                if (lifecycle.isConnected()) {
                    serviceAdapter.handleServiceMessage(client, multiplexerClient, serviceMessage);
                }
            }
            catch (ParseMessageException e) {
                // A parse failure ends the whole session rather than skipping the one message.
                LOG.error("CLUSTERING_MESSAGE_PARSING_ERROR", client, message, e);
                client.close(ClusterPeerSession.CloseReason.MESSAGE_PARSING_ERROR);
            }
        }
        else if (message instanceof ClientTopicMessage) {
            ClientTopicMessage topicMessage = (ClientTopicMessage) message;
            // Topic messages arriving after the lifecycle has left the connected state are
            // dropped.
            if (lifecycle.isConnected()) {
                client.getReplicationStreamRouting().onTopicMessage(client, topicMessage);
            }
        }
        else if (message instanceof CloseRequestMessage) {
            LOG.debug("Received close request from {}", client);
            // The session is closed with the reason for which the close behaviour in
            // ClusterPeerSessionManagerImpl leaves the channel alone, so the channel is closed and
            // the client unregistered explicitly on the next line.
            lifecycle.close(client, ClusterPeerSession.CloseReason.SERVER_REMOVED_FROM_CLUSTER);
            multiplexerClient.closeMessageChannelAndUnregister(() -> { });
        }
        else {
            // A message of any other type is treated as unparseable and closes the session.
            LOG.error("CLUSTERING_MESSAGE_PARSING_ERROR", client, message);
            client.close(ClusterPeerSession.CloseReason.MESSAGE_PARSING_ERROR);
        }
    }

    @Override
    public void updateInboundStatistics(int messageCount, int billedMessageCount, int byteCount) {
        // Don't collect any statistics for peer clients.
    }

    @Override
    public void messageSendComplete(MultiplexerState state, SendResult result, int messageCount, int billedMessageCount, int byteCount, long startTime) {
        // Don't collect any statistics for peer clients.
    }

    @Override
    public void messageChannelClosed(final MessageChannelClosedReason reason, final Throwable cause) {
        // Checked only when assertions are enabled: a peer channel is not expected to close
        // because the server does not know the session.
        assert MessageChannelClosedReason.SESSION_UNKNOWN_TO_SERVER != reason;
        // The close work runs off the multiplexer thread; inside it the order is lifecycle close,
        // unregister, then onCloseCompleted, so the callback runs after the session is torn down.
        multiplexerClient.dispatchInNonMultiplexerThread(() -> {
            lifecycle.close(client, convertCloseReason(reason));
            multiplexerClient.unregister();
            onCloseCompleted.accept(cause);
        });
    }

    /**
     * Closes requested by either end map to SERVER_REMOVED_FROM_CLUSTER; every other reason maps
     * to CONNECTION_LOST.
     */
    private static ClusterPeerSession.CloseReason convertCloseReason(MessageChannelClosedReason reason) {
        switch (reason) {
        case REMOTE_CLOSE_REQUESTED:
        case LOCAL_CLOSE_REQUESTED:
            return ClusterPeerSession.CloseReason.SERVER_REMOVED_FROM_CLUSTER;
        default:
            return ClusterPeerSession.CloseReason.CONNECTION_LOST;
        }
    }

    @Override
    public Object inboundThreadAffinityKey() {
        return threadAffinityKey;
    }
}
