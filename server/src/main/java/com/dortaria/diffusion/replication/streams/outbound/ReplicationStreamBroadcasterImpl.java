package com.dortaria.diffusion.replication.streams.outbound;

import com.dortaria.diffusion.multiplexer.server.MultiplexerManager;
import com.dortaria.diffusion.replication.partitions.PartitionReadyTracker;
import com.dortaria.diffusion.replication.topic.partitions.PartitionEvent;

import net.jcip.annotations.Immutable;

/**
 * Sends events to the replication streams through the multiplexers, each of
 * which passes them to the streams of its peers. The recoveries of this
 * server's partitions also go to its own {@link PartitionReadyTracker}, which
 * hears of the peers' recoveries through their streams.
 */
@Immutable
public final class ReplicationStreamBroadcasterImpl implements ReplicationStreamBroadcaster {

    private final MultiplexerManager multiplexerManager;
    private final PartitionReadyTracker partitionReadyTracker;

    /**
     * Constructor.
     *
     * @param multiplexerManager the multiplexers
     * @param partitionReadyTracker tracks the recovery of the partitions
     */
    public ReplicationStreamBroadcasterImpl(
        MultiplexerManager multiplexerManager,
        PartitionReadyTracker partitionReadyTracker) {
        this.multiplexerManager = multiplexerManager;
        this.partitionReadyTracker = partitionReadyTracker;
    }

    @Override
    public void broadcastPartitionEvent(PartitionEvent event) {
        multiplexerManager.broadcast(state -> state.onPartitionEvent(event));
        if (event.getType() == PartitionEvent.Type.PARTITION_0_CONFIGURATION_RECOVERED) {
            partitionReadyTracker.onPartition0ConfigurationRecovered();
        }
        else if (event.getType() == PartitionEvent.Type.PARTITION_RECOVERED) {
            partitionReadyTracker.onPartitionRecovered(event.getPartitionGeneration());
        }
    }
}
