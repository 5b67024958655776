package com.dortaria.diffusion.replication.streams.outbound;

import com.dortaria.diffusion.replication.topic.partitions.PartitionEvent;

/**
 * Sends events to the replication streams of every multiplexer.
 */
public interface ReplicationStreamBroadcaster {

    /**
     * Send a partition event to the replication streams.
     *
     * @param event the event
     */
    void broadcastPartitionEvent(PartitionEvent event);
}
