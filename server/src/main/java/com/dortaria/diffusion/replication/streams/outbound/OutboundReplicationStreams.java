package com.dortaria.diffusion.replication.streams.outbound;

import com.dortaria.diffusion.multiplexer.messageclient.RecipientMultiplexerState;
import com.dortaria.diffusion.multiplexer.server.ServerMultiplexerState;

/**
 * Replicates the changes of this server's partitions to the other members, through the multiplexers.
 */
public interface OutboundReplicationStreams {

    /**
     * Start the replication stream of a new peer session.
     *
     * @param state the state of the multiplexer
     * @param client the peer session
     */
    void onNewSession(ServerMultiplexerState state, RecipientMultiplexerState client);
}
