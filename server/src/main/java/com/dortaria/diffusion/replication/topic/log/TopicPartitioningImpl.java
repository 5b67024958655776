package com.dortaria.diffusion.replication.topic.log;

import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.partition.PartitionService;

import net.jcip.annotations.ThreadSafe;

/**
 * Maps a topic path to the Hazelcast partition that its path falls in, so
 * each topic is owned by the member that owns that partition.
 */
@ThreadSafe
public final class TopicPartitioningImpl implements TopicPartitioning {

    private final PartitionService partitionService;

    /**
     * Constructor.
     *
     * @param hazelcast the Hazelcast instance
     */
    public TopicPartitioningImpl(HazelcastInstance hazelcast) {
        this.partitionService = hazelcast.getPartitionService();
    }

    @Override
    public int pathToPartitionId(String topicPath) {
        return partitionService.getPartition(topicPath).getPartitionId();
    }
}
