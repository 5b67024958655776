package com.dortaria.diffusion.replication.topic.log;

/**
 * Maps topic paths to partitions.
 */
public interface TopicPartitioning {

    /**
     * Path to partition id.
     *
     * @param topicPath the topic path
     * @return the result
     */
    int pathToPartitionId(String topicPath);
}

