package com.dortaria.diffusion.replication.streams.outbound;

import com.dortaria.diffusion.multiplexer.server.MultiplexerManager;
import com.dortaria.diffusion.replication.topic.partitions.PartitionEvent;

import net.jcip.annotations.Immutable;

/**
 * Sends events to the replication streams through the multiplexers, each of
 * which passes them to the streams of its peers.
 */
@Immutable
public final class ReplicationStreamBroadcasterImpl implements ReplicationStreamBroadcaster {

    private final MultiplexerManager multiplexerManager;

    /**
     * Constructor.
     *
     * @param multiplexerManager the multiplexers
     */
    public ReplicationStreamBroadcasterImpl(MultiplexerManager multiplexerManager) {
        this.multiplexerManager = multiplexerManager;
    }

    @Override
    public void broadcastPartitionEvent(PartitionEvent event) {
        multiplexerManager.broadcast(state -> state.onPartitionEvent(event));
    }
}
