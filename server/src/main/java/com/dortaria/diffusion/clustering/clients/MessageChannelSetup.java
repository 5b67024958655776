package com.dortaria.diffusion.clustering.clients;

import com.dortaria.diffusion.message.MessageChannelListener;

/**
 * Creates the message channel of a cluster peer session and registers it
 * with the session's multiplexer client.
 */
@FunctionalInterface
public interface MessageChannelSetup {

    /**
     * Set up the message channel.
     *
     * @param multiplexerClient the session's multiplexer client
     * @param messageChannelListener the listener to the channel
     * @param lifecycle the session's life cycle, opened once the channel is ready
     */
    void setUp(
        ClusterPeerSessionMultiplexerClient multiplexerClient,
        MessageChannelListener messageChannelListener,
        ClusterPeerSessionLifecycle lifecycle);
}
