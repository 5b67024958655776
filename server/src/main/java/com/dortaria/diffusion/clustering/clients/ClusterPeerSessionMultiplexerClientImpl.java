/*
 * Multiplexer client for a cluster peer session that runs each operation as an event queued to the
 * multiplexer through enqueueEvent, rather than on the caller's thread. register attaches the
 * message channel before calling the initialise callback, so that callback can write through the
 * channel. sendCloseAndUnregister sends a CloseRequestMessage and defers unregistering until the
 * channel reports that it has closed. Sends likewise go through a queued event, and the network
 * push timeout is set to the largest int value.
 */
package com.dortaria.diffusion.clustering.clients;

import com.dortaria.diffusion.message.CloseRequestMessage;
import com.dortaria.diffusion.message.Message;
import com.dortaria.diffusion.message.MessageChannel;
import com.dortaria.diffusion.message.MessageChannelClosedReason;
import com.dortaria.diffusion.message.MessageChannelListener;
import com.dortaria.diffusion.messagequeue.OutboundMessageQueue;
import com.dortaria.diffusion.multiplexer.messageclient.AbstractMessageQueueMultiplexerClient;
import com.dortaria.diffusion.multiplexer.messageclient.MessageQueueMultiplexerClientCallbacks;
import com.dortaria.diffusion.multiplexer.messageclient.RecipientMultiplexerState;
import com.dortaria.diffusion.multiplexer.server.ServerMultiplexer;
import com.dortaria.diffusion.multiplexer.server.ServerMultiplexerState;

import java.util.function.BiConsumer;

/**
 * Message queue-backed server-side multiplexer client back-end.
 *
 */
final class ClusterPeerSessionMultiplexerClientImpl
        extends AbstractMessageQueueMultiplexerClient<ServerMultiplexer, MessageQueueMultiplexerClientCallbacks>
        implements ClusterPeerSessionMultiplexerClient {

    ClusterPeerSessionMultiplexerClientImpl(
        ServerMultiplexer manager,
        OutboundMessageQueue messageQueue,
        MessageQueueMultiplexerClientCallbacks clientCallbacks) {
        super(
            manager,
            messageQueue,
            0,
            clientCallbacks);
    }

    @Override
    public void register(final MessageChannel messageChannel, BiConsumer<ServerMultiplexerState, RecipientMultiplexerState> initialise) {
        // The client is registered and the channel attached before initialise runs, so the
        // callback sees a fully registered client.
        enqueueEvent(state -> {
            register(state);
            setMessageChannel(state, messageChannel);
            initialise.accept(state, this);
        });
    }

    @Override
    public void unregister() {
        enqueueEvent(this::unregister);
    }

    @Override
    public void sendCloseAndUnregister() {
        enqueueEvent(state -> {
            MessageChannel messageChannel = getMessageChannel();
            // If no channel is attached yet, nothing is sent and the client stays registered.
            if (null != messageChannel) {
                sendMessage(state, CloseRequestMessage.INSTANCE);
                // Replaces the channel listener, so unregistering happens when the channel reports
                // its close instead of at the time of this call.
                messageChannel.setListener(
                        new MessageChannelListener.NullMessageChannelListener() {
                            @Override
                            public void messageChannelClosed(MessageChannelClosedReason reason, Throwable cause) {
                                unregister();
                            }
                        });
            }
        });
    }

    @Override
    public void send(final Message message) {
        // The message is handed to the multiplexer as an event; the caller does not write it
        // directly.
        enqueueEvent(state -> sendMessage(state, message));
    }

    @Override
    protected int getNetworkPushTimeout() {
        // Peer sessions use the largest int value as their network push timeout.
        return Integer.MAX_VALUE;
    }

    /**
     * Listener that unregisters its owner when told that its channel closed.
     */
    static class UnregisterOnChannelCloseListener extends MessageChannelListener.NullMessageChannelListener {
        final ClusterPeerSessionMultiplexerClientImpl owner;

        UnregisterOnChannelCloseListener(final ClusterPeerSessionMultiplexerClientImpl owner) {
            super();
            this.owner = owner;
        }

        @Override
        public void messageChannelClosed(final MessageChannel messageChannel, final MessageChannelClosedReason reason, final Throwable cause) {
            this.owner.unregister();
        }
    }
}
