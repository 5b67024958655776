/*
 * Carries out partition-log operations on a Hazelcast map of PartitionLog entries by running entry
 * processors on the map key that PartitionKeys gives for each partition ID. Blocking calls go
 * through executeOnPartition, which uses executeOnKey. Asynchronous calls go through
 * submitToPartition, which uses submitToKey and reports an inactive-instance exception thrown at
 * submission as a failed stage. Claiming, asynchronous appends and range queries are asynchronous.
 * The blocking append and the owned-object and owned-record lookups wait for their result.
 */
package com.dortaria.diffusion.replication.topic.log;

import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.HazelcastInstanceNotActiveException;
import com.hazelcast.map.EntryProcessor;
import com.hazelcast.map.IMap;
import com.dortaria.diffusion.hazelcast.util.PartitionKeys;
import com.dortaria.diffusion.persistence.PersistenceRecords;
import com.dortaria.diffusion.replication.partitions.ClaimPartition;
import com.dortaria.diffusion.replication.partitions.ClaimPartitionResult;
import com.dortaria.diffusion.replication.topic.partitions.PartitionGeneration;
import com.dortaria.diffusion.timeseries.query.RangeQueryParameters;
import com.dortaria.diffusion.timeseries.query.RangeQueryResult;
import com.dortaria.diffusion.util.concurrent.ConcurrencyUtilities;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

import net.jcip.annotations.Immutable;

/**
 * Implementation of {@link PartitionLogOperations}, backed by the Hazelcast map.
 */
@Immutable
public final class PartitionLogOperationsImpl implements PartitionLogOperations {

    private final PartitionKeys partitionKeys;
    private final IMap<Integer, PartitionLog> logMap;

    /**
     * Constructor.
     *
     * @param hazelcast for the map.
     * @param partitionKeys partition keys.
     */
    public PartitionLogOperationsImpl(HazelcastInstance hazelcast, PartitionKeys partitionKeys) {
        this.partitionKeys = partitionKeys;
        // The map is looked up by name, so every member that uses this name works on the same
        // distributed map.
        this.logMap = hazelcast.getMap("df.hz.partitionlogs");
    }

    /**
     * Blocks until the processor has run against the entry for the partition's key and returns the
     * processor's result.
     */
    private <R> R executeOnPartition(int partitionId, EntryProcessor<Integer, PartitionLog, R> entryProcessor) {
        return logMap.executeOnKey(toPartitionKey(partitionId), entryProcessor);
    }

    private <R> CompletionStage<R> submitToPartition(
        int partitionId,
        EntryProcessor<Integer, PartitionLog, R> entryProcessor) {
        try {
            // Combining the Hazelcast future with an already completed null future and keeping the
            // second value gives callers a new stage carrying the processor's result, rather than
            // Hazelcast's own future object.
            return ConcurrencyUtilities.nullCompletedFuture().thenCombine(
                logMap.submitToKey(toPartitionKey(partitionId), entryProcessor),
                (x, y) -> y);
        } catch (HazelcastInstanceNotActiveException e) {
            return CompletableFuture.failedFuture(e);
        }
    }

    /**
     * Map keys are whatever PartitionKeys returns for a partition ID, not the partition ID itself.
     */
    private Integer toPartitionKey(int partitionId) {
        return partitionKeys.getKeyForPartitionId(partitionId);
    }

    @Override
    public CompletionStage<ClaimPartitionResult> claimPartition(
        int partitionId,
        ClaimPartition claimPartition) {
        return submitToPartition(partitionId, claimPartition);
    }

    @Override
    public PartitionLog.AppendResult append(
        int partitionId,
        EntryProcessor<Integer, PartitionLog, PartitionLog.AppendResult> processor) {
        return executeOnPartition(partitionId, processor);
    }

    @Override
    public CompletionStage<PartitionLog.AppendResult> appendAsync(
        int partitionId,
        EntryProcessor<Integer, PartitionLog, PartitionLog.AppendResult> processor) {
        return submitToPartition(partitionId, processor);
    }

    @Override
    public SerialisedObjects tryGetOwnedSerialisedObjects(PartitionGeneration pg) {
        // The partition in pg selects the entry, and only its generation is passed to the
        // processor.
        return executeOnPartition(
            pg.getPartition(),
            new TryGetOwnedSerialisedObjects(pg.getGeneration()));
    }

    @Override
    public PersistenceRecords tryGetOwnedPartitionRecords(PartitionGeneration pg) {
        return executeOnPartition(
            pg.getPartition(),
            new TryGetOwnedPartitionRecords(pg.getGeneration()));
    }

    @Override
    public CompletionStage<RangeQueryResult> rangeQuery(
        int partition,
        String path,
        RangeQueryParameters parameters) {
        return submitToPartition(
            partition,
            new RangeQueryProcessor(path, parameters));
    }

    @Override
    public void reclaimAllMergingPartitionLogs() {
        // The key set is read once before submission, so entries added afterwards are not
        // processed. The returned future is ignored, so this method does not wait for the
        // processors to finish.
        logMap.submitToKeys(
            logMap.keySet(),
            new ReclaimMergingPartition());
    }

}
