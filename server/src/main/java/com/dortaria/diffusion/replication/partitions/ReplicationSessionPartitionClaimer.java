package com.dortaria.diffusion.replication.partitions;

import com.dortaria.diffusion.replication.streams.ReplicationSession;

/**
 * A {@link PartitionClaimer} that also claims the partitions of cluster peers that are lost.
 */
public interface ReplicationSessionPartitionClaimer extends PartitionClaimer {

    /**
     * Try to claim the partitions that a lost peer owned.
     *
     * @param lostPeer the session of the lost peer
     */
    void tryClaimLostPeersPartitions(ReplicationSession lostPeer);
}

