package com.dortaria.diffusion.replication.partitions;

import com.dortaria.diffusion.replication.topic.partitions.PartitionGeneration;
import com.hazelcast.core.HazelcastInstance;

import java.util.BitSet;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

/**
 * A {@link PartitionReadyTracker} that is ready once the configuration of
 * partition 0 and every partition have been recovered; used when topics are
 * replicated.
 */
@ThreadSafe
public final class AllPartitionsReady implements PartitionReadyTracker {

    private final int partitionCount;
    private final CompletableFuture<Void> ready = new CompletableFuture<>();

    @GuardedBy("this")
    private final BitSet recovered = new BitSet();

    @GuardedBy("this")
    private boolean configurationRecovered;

    /**
     * Constructor.
     *
     * @param hazelcast the Hazelcast instance, which sets the number of partitions
     */
    public AllPartitionsReady(HazelcastInstance hazelcast) {
        this.partitionCount = hazelcast.getPartitionService().getPartitions().size();
    }

    @Override
    public synchronized void onPartition0ConfigurationRecovered() {
        configurationRecovered = true;
        completeIfReady();
    }

    @Override
    public synchronized void onPartitionRecovered(PartitionGeneration partitionGeneration) {
        recovered.set(partitionGeneration.getPartition());
        completeIfReady();
    }

    @Override
    public CompletionStage<Void> whenReady() {
        return ready;
    }

    @GuardedBy("this")
    private void completeIfReady() {
        if (configurationRecovered && recovered.cardinality() >= partitionCount) {
            ready.complete(null);
        }
    }
}
