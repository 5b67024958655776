package com.dortaria.diffusion.replication.streams;

import com.dortaria.diffusion.replication.streams.inbound.ReplicationStreamRouting;

/**
 * A session from a cluster peer over which the peer replicates the changes
 * of its partitions.
 */
public interface ReplicationSession {

    /**
     * @return the routing of the replication streams this session receives
     */
    ReplicationStreamRouting getReplicationStreamRouting();
}
