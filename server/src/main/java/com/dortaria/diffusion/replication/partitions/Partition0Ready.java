package com.dortaria.diffusion.replication.partitions;

import com.dortaria.diffusion.comms.connector.ReadinessConditions;
import com.dortaria.diffusion.replication.topic.partitions.PartitionGeneration;

import java.util.concurrent.CompletionStage;

import net.jcip.annotations.ThreadSafe;

/**
 * A {@link PartitionReadyTracker} that is ready once the configuration held
 * by partition 0 has been recovered, which meets the cluster configuration
 * condition of the connectors; used when topics are not replicated.
 */
@ThreadSafe
public final class Partition0Ready implements PartitionReadyTracker {

    private final ReadinessConditions readiness;

    /**
     * Constructor.
     *
     * @param readiness the conditions that the connectors wait for
     */
    public Partition0Ready(ReadinessConditions readiness) {
        this.readiness = readiness;
    }

    @Override
    public void onPartition0ConfigurationRecovered() {
        readiness.clusterConfigurationRestored().complete();
    }

    @Override
    public void onPartitionRecovered(PartitionGeneration partitionGeneration) {
        // Only the configuration of partition 0 is needed.
    }

    @Override
    public CompletionStage<Void> whenReady() {
        return readiness.clusterConfigurationRestored().future();
    }
}
