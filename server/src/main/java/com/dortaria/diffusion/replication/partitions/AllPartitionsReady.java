package com.dortaria.diffusion.replication.partitions;

import com.dortaria.diffusion.comms.connector.ReadinessConditions;
import com.dortaria.diffusion.replication.topic.partitions.PartitionGeneration;
import com.hazelcast.core.HazelcastInstance;

import java.util.BitSet;
import java.util.concurrent.CompletionStage;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

/**
 * A {@link PartitionReadyTracker} that is ready once the configuration of
 * partition 0 and every partition have been recovered; used when topics are
 * replicated. The configuration meets the cluster configuration condition of
 * the connectors, and every partition the replicated topics condition.
 */
@ThreadSafe
public final class AllPartitionsReady implements PartitionReadyTracker {

    private final int partitionCount;
    private final ReadinessConditions readiness;

    @GuardedBy("this")
    private final BitSet recovered = new BitSet();

    @GuardedBy("this")
    private boolean configurationRecovered;

    /**
     * Constructor.
     *
     * @param hazelcast the Hazelcast instance, which sets the number of partitions
     * @param readiness the conditions that the connectors wait for
     */
    public AllPartitionsReady(HazelcastInstance hazelcast, ReadinessConditions readiness) {
        this.partitionCount = hazelcast.getPartitionService().getPartitions().size();
        this.readiness = readiness;
    }

    @Override
    public synchronized void onPartition0ConfigurationRecovered() {
        configurationRecovered = true;
        readiness.clusterConfigurationRestored().complete();
        completeIfReady();
    }

    @Override
    public synchronized void onPartitionRecovered(PartitionGeneration partitionGeneration) {
        recovered.set(partitionGeneration.getPartition());
        completeIfReady();
    }

    @Override
    public CompletionStage<Void> whenReady() {
        return readiness.replicatedTopicsRestored().future();
    }

    @GuardedBy("this")
    private void completeIfReady() {
        if (configurationRecovered && recovered.cardinality() >= partitionCount) {
            readiness.replicatedTopicsRestored().complete();
        }
    }
}
