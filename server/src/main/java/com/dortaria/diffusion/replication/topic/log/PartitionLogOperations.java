package com.dortaria.diffusion.replication.topic.log;

import com.dortaria.diffusion.persistence.PersistenceRecords;
import com.dortaria.diffusion.replication.partitions.ClaimPartition;
import com.dortaria.diffusion.replication.partitions.ClaimPartitionResult;
import com.dortaria.diffusion.replication.topic.partitions.PartitionGeneration;
import com.dortaria.diffusion.timeseries.query.RangeQueryParameters;
import com.dortaria.diffusion.timeseries.query.RangeQueryResult;
import com.hazelcast.map.EntryProcessor;
import java.util.concurrent.CompletionStage;

/**
 * Operations on the partition logs of the cluster, which hold the replicated topic state.
 */
public interface PartitionLogOperations {

    /**
     * Claim a partition for this server.
     *
     * @param partitionId the partition id
     * @param claimPartition the claim
     * @return completes with the new generation, or null if the claim failed
     */
    CompletionStage<ClaimPartitionResult> claimPartition(int partitionId, ClaimPartition claimPartition);

    /**
     * Update a partition log and wait for the result.
     *
     * @param partitionId the partition id
     * @param processor the update
     * @return the result of the update
     */
    PartitionLog.AppendResult append(int partitionId, EntryProcessor<Integer, PartitionLog, PartitionLog.AppendResult> processor);

    /**
     * Update a partition log.
     *
     * @param partitionId the partition id
     * @param processor the update
     * @return completes with the result
     */
    CompletionStage<PartitionLog.AppendResult> appendAsync(int partitionId, EntryProcessor<Integer, PartitionLog, PartitionLog.AppendResult> processor);

    /**
     * Read the serialised objects of partition 0, if this server still owns it.
     *
     * @param pg the partition and the generation this server claimed
     * @return the objects, or null if this server no longer owns the partition
     */
    SerialisedObjects tryGetOwnedSerialisedObjects(PartitionGeneration pg);

    /**
     * Read the records of a partition log, if this server still owns the partition.
     *
     * @param pg the partition and the generation this server claimed
     * @return the records, or null if this server no longer owns the partition
     */
    PersistenceRecords tryGetOwnedPartitionRecords(PartitionGeneration pg);

    /**
     * Query a time series held in a partition log.
     *
     * @param partition the partition
     * @param path the path
     * @param parameters the parameters
     * @return completes with the result
     */
    CompletionStage<RangeQueryResult> rangeQuery(int partition, String path, RangeQueryParameters parameters);

    /**
     * Claim again every partition log that is being merged after a split of the cluster.
     */
    void reclaimAllMergingPartitionLogs();
}

