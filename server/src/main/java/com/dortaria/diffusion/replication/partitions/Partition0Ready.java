package com.dortaria.diffusion.replication.partitions;

import com.dortaria.diffusion.replication.topic.partitions.PartitionGeneration;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

import net.jcip.annotations.ThreadSafe;

/**
 * A {@link PartitionReadyTracker} that is ready once the configuration held
 * by partition 0 has been recovered; used when topics are not replicated.
 */
@ThreadSafe
public final class Partition0Ready implements PartitionReadyTracker {

    private final CompletableFuture<Void> ready = new CompletableFuture<>();

    @Override
    public void onPartition0ConfigurationRecovered() {
        ready.complete(null);
    }

    @Override
    public void onPartitionRecovered(PartitionGeneration partitionGeneration) {
        // Only the configuration of partition 0 is needed.
    }

    @Override
    public CompletionStage<Void> whenReady() {
        return ready;
    }
}
