package com.dortaria.diffusion.replication.partitions;

import com.dortaria.diffusion.replication.topic.partitions.PartitionGeneration;

import java.util.concurrent.CompletionStage;

/**
 * Tracks the recovery of the partitions that replication streams report, to
 * tell when the cluster state this server needs is ready.
 */
public interface PartitionReadyTracker {

    /**
     * The configuration held by partition 0 has been recovered.
     */
    void onPartition0ConfigurationRecovered();

    /**
     * A partition has been recovered.
     *
     * @param partitionGeneration the partition and its generation
     */
    void onPartitionRecovered(PartitionGeneration partitionGeneration);

    /**
     * @return completes when the partitions that this tracker waits for are
     *         ready
     */
    CompletionStage<Void> whenReady();
}
