package com.dortaria.diffusion.replication.topic.log;

/**
 * Maps topic paths to partitions.
 */
public interface TopicPartitioning {

    /**
     * Find the partition of a topic path.
     *
     * @param topicPath the topic path
     * @return the partition
     */
    int pathToPartitionId(String topicPath);
}

