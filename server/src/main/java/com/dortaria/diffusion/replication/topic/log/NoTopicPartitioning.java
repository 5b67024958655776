/*
 * Topic partitioning that maps no path: every lookup throws UnsupportedOperationException.
 */
package com.dortaria.diffusion.replication.topic.log;

/**
 * A failing {@link TopicPartitioning}.
 */
public final class NoTopicPartitioning implements TopicPartitioning {

    @Override
    public int pathToPartitionId(String topicPath) {
        throw new UnsupportedOperationException();
    }
}
