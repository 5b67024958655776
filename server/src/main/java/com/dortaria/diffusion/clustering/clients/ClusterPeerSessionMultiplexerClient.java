package com.dortaria.diffusion.clustering.clients;

import com.dortaria.diffusion.message.MessageChannel;
import com.dortaria.diffusion.message.Sender;
import com.dortaria.diffusion.messagequeue.OutboundMessageQueue;
import com.dortaria.diffusion.multiplexer.messageclient.MessageQueueMultiplexerClient;
import com.dortaria.diffusion.multiplexer.messageclient.MessageQueueMultiplexerClientCallbacks;
import com.dortaria.diffusion.multiplexer.messageclient.RecipientMultiplexerState;
import com.dortaria.diffusion.multiplexer.server.ServerMultiplexer;
import com.dortaria.diffusion.multiplexer.server.ServerMultiplexerState;

import java.util.function.BiConsumer;

/**
 * A {@link MessageQueueMultiplexerClient} for {@link ClusterPeerSession}s.
 */
interface ClusterPeerSessionMultiplexerClient extends MessageQueueMultiplexerClient, Sender {

    /**
     * Register the client with the multiplexer using the supplied message channel.
     *
     * @param messageChannel the {@link MessageChannel}
     * @param initialise consumer invoked once the client is fully registered
     */
    void register(MessageChannel messageChannel, BiConsumer<ServerMultiplexerState, RecipientMultiplexerState> initialise);

    /**
     * Unregister the client.
     */
    void unregister();

    /**
     * Send a protocol level Close command as a message to the node client this message queue client represents and
     * unregister from the multiplexer once the message channel has closed.
     */
    void sendCloseAndUnregister();


    /**
     * Creates the multiplexer client for one peer session. Its signature matches the
     * ClusterPeerSessionMultiplexerClientImpl constructor, so that constructor serves as the
     * default factory.
     */
    interface Factory {
        ClusterPeerSessionMultiplexerClient create(
            ServerMultiplexer multiplexer,
            OutboundMessageQueue messageQueue,
            MessageQueueMultiplexerClientCallbacks clientCallbacks);
    }
}
