package com.dortaria.diffusion.replication.partitions;

import com.dortaria.diffusion.replication.streams.ReplicationSession;

/**
 * A {@link PartitionClaimer} that also claims the partitions of cluster peers that are lost.
 */
public interface ReplicationSessionPartitionClaimer extends PartitionClaimer {

    /**
     * Try claim lost peers partitions.
     *
     * @param lostPeer the lost peer
     */
    void tryClaimLostPeersPartitions(ReplicationSession lostPeer);
}

