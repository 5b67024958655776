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
     * Claim partition.
     *
     * @param partitionId the partition id
     * @param claimPartition the claim partition
     * @return the result
     */
    CompletionStage<ClaimPartitionResult> claimPartition(int partitionId, ClaimPartition claimPartition);

    /**
     * Append.
     *
     * @param partitionId the partition id
     * @param processor the processor
     * @return the result
     */
    PartitionLog.AppendResult append(int partitionId, EntryProcessor<Integer, PartitionLog, PartitionLog.AppendResult> processor);

    /**
     * Append async.
     *
     * @param partitionId the partition id
     * @param processor the processor
     * @return the result
     */
    CompletionStage<PartitionLog.AppendResult> appendAsync(int partitionId, EntryProcessor<Integer, PartitionLog, PartitionLog.AppendResult> processor);

    /**
     * Try get owned serialised objects.
     *
     * @param pg the pg
     * @return the result
     */
    SerialisedObjects tryGetOwnedSerialisedObjects(PartitionGeneration pg);

    /**
     * Try get owned partition records.
     *
     * @param pg the pg
     * @return the result
     */
    PersistenceRecords tryGetOwnedPartitionRecords(PartitionGeneration pg);

    /**
     * Range query.
     *
     * @param partition the partition
     * @param path the path
     * @param parameters the parameters
     * @return the result
     */
    CompletionStage<RangeQueryResult> rangeQuery(int partition, String path, RangeQueryParameters parameters);

    /**
     * Reclaim all merging partition logs.
     */
    void reclaimAllMergingPartitionLogs();
}

