/*
 * Routes messages that arrive on a peer's inbound channel and turns channel closure into session
 * closure. Service messages go to the v4 service adapter and topic messages to the session's
 * replication stream routing, but both are dropped unless the lifecycle reports it is connected. A
 * close request closes the lifecycle as PEER_REMOVED_FROM_CLUSTER and then closes the channel. Any
 * other message type, or a parse failure, closes the session with MESSAGE_PARSING_ERROR. A
 * channel-closed event closes the lifecycle, unregisters the client and runs the completion
 * callback, all off the multiplexer thread.
 */
package com.dortaria.diffusion.clustering.clients;

import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.message.ClientTopicMessage;
import com.dortaria.diffusion.message.CloseRequestMessage;
import com.dortaria.diffusion.message.Message;
import com.dortaria.diffusion.message.MessageChannel;
import com.dortaria.diffusion.message.MessageChannelClosedReason;
import com.dortaria.diffusion.message.MessageChannelListener;
import com.dortaria.diffusion.message.ParseMessageException;
import com.dortaria.diffusion.message.ServiceMessage;
import com.dortaria.diffusion.multiplexer.MultiplexerState;
import com.dortaria.diffusion.v4.adapters.ServiceMessageHandler;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import org.slf4j.Logger;

/**
 * Handles routing of messages received on the inbound message channel.
 */
@SuppressWarnings("JavadocType")
final class ClusterPeerSessionMessageChannelListener implements MessageChannelListener {

    private static final Logger LOG = I18nLogger.getLogger(
            ClusterPeerSessionMessageChannelListener.class);
    /**
     * Static so that each listener instance takes the next value, for example 0, 1, 2, giving each
     * channel its own inbound affinity key.
     */
    private static final AtomicInteger INBOUND_THREAD_AFFINITY_KEY_GENERATOR = new AtomicInteger();

    private final ClusterPeerSessionLifecycle lifecycle;
    private final ClusterPeerSession client;
    private final ServiceMessageHandler<ClusterPeerSession> serviceAdapter;
    private final ClusterPeerSessionMultiplexerClient multiplexerClient;
    /**
     * Receives the close cause once the lifecycle is closed and the multiplexer client
     * unregistered.
     */
    private final Consumer<Throwable> onCloseCompleted;
    private final Integer threadAffinityKey;

    /**
     * Constructor.
     *
     * @param lifecycle         the client session lifecycle
     * @param client            the client session
     * @param serviceAdapter    the v4 adapter
     * @param multiplexerClient the multiplexer client for the inbound message
     *                          channel
     * @param onCloseCompleted  the callback to run when the session closes.
     */
    /* package */ ClusterPeerSessionMessageChannelListener(
            final ClusterPeerSessionLifecycle lifecycle,
            final ClusterPeerSession client,
            final ServiceMessageHandler<ClusterPeerSession> serviceAdapter,
            final ClusterPeerSessionMultiplexerClient multiplexerClient,
            final Consumer<Throwable> onCloseCompleted) {
        this.lifecycle = lifecycle;
        this.client = client;
        this.serviceAdapter = serviceAdapter;
        this.multiplexerClient = multiplexerClient;
        this.onCloseCompleted = onCloseCompleted;
        threadAffinityKey = INBOUND_THREAD_AFFINITY_KEY_GENERATOR.getAndIncrement();
    }

    @Override
    public void messageReceived(Message message) {
        if (message instanceof ServiceMessage) {
            try {
                // A service message that arrives while the lifecycle is not connected is dropped
                // without being parsed.
                if (lifecycle.isConnected()) {
                    serviceAdapter.handleServiceMessage(client, multiplexerClient, (ServiceMessage) message);
                }

            }
            catch (ParseMessageException e) {
                LOG.error("CLUSTERING_MESSAGE_PARSING_ERROR", client, message, e);
                // A message that fails to parse ends the whole peer session rather than just being
                // skipped.
                client.close(ClusterPeerSession.CloseReason.MESSAGE_PARSING_ERROR);
            }
        }
        else if (message instanceof ClientTopicMessage) {
            if (lifecycle.isConnected()) {
                client.getReplicationStreamRouting().onTopicMessage(client, (ClientTopicMessage) message);
            }
        }
        else if (message instanceof CloseRequestMessage) {
            LOG.debug("Received close request from {}", client);
            // The lifecycle is closed first, and then the channel is closed and unregistered with
            // a no-op completion.
            lifecycle.close(client, ClusterPeerSession.CloseReason.PEER_REMOVED_FROM_CLUSTER);
            multiplexerClient.closeMessageChannelAndUnregister(() -> { /* no op */ });
        }
        else {
            // Any message type not matched above is treated as a parsing error and closes the
            // session.
            LOG.error("CLUSTERING_MESSAGE_PARSING_ERROR", client, message);
            client.close(ClusterPeerSession.CloseReason.MESSAGE_PARSING_ERROR);
        }
    }

    /**
     * Neither inbound nor send statistics are recorded for peer sessions.
     */
    @Override
    public void updateInboundStatistics(int messageCount, int billedMessageCount, int bytesReceived) {
    }

    @Override
    public void messageSendComplete(
            MultiplexerState multiplexerState,
            SendResult result,
            int messageCount,
            int billedMessageCount,
            int bytesWritten,
            long sendStartTimeNanoseconds) {
    }

    @Override
    public void messageChannelClosed(MessageChannel messageChannel, MessageChannelClosedReason reason, Throwable cause) {
        // Checked only when assertions are enabled; otherwise that reason maps to CONNECTION_LOST
        // like any other unlisted reason.
        assert MessageChannelClosedReason.SESSION_UNKNOWN_TO_SERVER != reason;

        // The close steps run in order on a non-multiplexer thread: close the lifecycle,
        // unregister, then report the cause.
        multiplexerClient.dispatchInNonMultiplexerThread(() -> {
            lifecycle.close(client, convertCloseReason(reason));
            multiplexerClient.unregister();
            onCloseCompleted.accept(cause);
        });
    }

    /**
     * A close requested on either side maps to PEER_REMOVED_FROM_CLUSTER; every other reason, such
     * as a dropped connection, maps to CONNECTION_LOST.
     */
    private static ClusterPeerSession.CloseReason convertCloseReason(MessageChannelClosedReason reason) {
        switch (reason) {
            case REMOTE_CLOSE_REQUESTED:
            case LOCAL_CLOSE_REQUESTED:
                return ClusterPeerSession.CloseReason.PEER_REMOVED_FROM_CLUSTER;
            default:
                return ClusterPeerSession.CloseReason.CONNECTION_LOST;
        }
    }

    @Override
    public Object inboundThreadAffinityKey() {
        return threadAffinityKey;
    }
}
