package com.dortaria.diffusion.replication.partitions;

import com.dortaria.diffusion.replication.streams.ReplicationSession;
import com.dortaria.diffusion.replication.topic.partitions.PartitionGeneration;
import com.dortaria.diffusion.utils.tuple.Pair;

import java.util.concurrent.CompletionStage;
import java.util.function.Consumer;

/**
 * Tracks the ownership and state of partitions.
 */
public interface PartitionOwners extends PartitionOwnershipListener {

    /**
     * Handle a new partition generation received from a replication stream.
     *
     * @param newGeneration the information about the new generation
     * @param replicationSession replication session running the partition
     * @param partitionClaimer partition claimer
     */
    void onReplicationStreamGeneration(
        PartitionGeneration newGeneration,
        ReplicationSession replicationSession,
        PartitionClaimer partitionClaimer);

    /**
     * Strategy for potentially blocking on asynchronous topic store operations.
     */
    enum ForPartitionConcurrency {
        /**
         * Do not wait on asynchronous topic operations while performing the
         * callback operation.
         */
        ASYNCHRONOUS_TOPIC_OPERATIONS,
        /**
         * Wait on asynchronous topic operations while performing the callback operation
         * so that it is performed in log order.
         */
        AWAIT_ASYNCHRONOUS_TOPIC_OPERATIONS
    }

    /**
     * Execute a function on the partition.
     *
     * @param partitionId The partition ID to process
     * @param partitionFunction The function to execute
     * @param awaitAsynchronous whether we should await asynchronous topic
     *      operations
     * @param <R> The return type of the operation
     * @param <E> The exception type that can be thrown on the operation
     * @return the result of the operation
     * @throws E if the operation fails
     */
    <R, E extends Exception> R forPartition(
        int partitionId,
        PartitionFunction<R, E> partitionFunction,
        ForPartitionConcurrency awaitAsynchronous) throws E;

    /**
     * As {@link #forPartition(int, PartitionFunction, ForPartitionConcurrency)}, with
     * {@link ForPartitionConcurrency#ASYNCHRONOUS_TOPIC_OPERATIONS}.
     *
     * @param partitionId The partition ID to process
     * @param partitionFunction The function to execute
     * @param <R> The return type of the operation
     * @param <E> The exception type that can be thrown on the operation
     * @return the result of the operation
     * @throws E if the operation fails
     */
    default <R, E extends Exception> R forPartition(
        int partitionId,
        PartitionFunction<R, E> partitionFunction) throws E {
        // The callback runs without waiting for outstanding asynchronous topic operations, so it
        // may see state that is ahead of the log order. Use the three-argument form with
        // AWAIT_ASYNCHRONOUS_TOPIC_OPERATIONS when log order matters.
        return forPartition(partitionId, partitionFunction, ForPartitionConcurrency.ASYNCHRONOUS_TOPIC_OPERATIONS);
    }

    /**
     * Gets the current partition generation and whether partition
     * loading is complete.
     *
     * @param partitionId The partition ID to check
     * @return the partition generation and whether loading is complete
     */
    Pair<PartitionGeneration, Boolean> getPartitionGeneration(int partitionId);

    /**
     * Runs an operation to modify a partition.
     *
     * @param partitionId the ID of the partition to update
     * @param operation operation to perform
     * @param awaitOperations whether to wait for all operations to complete
     *      before performing the update
     * @param <R> the operation return type
     * @param <E> thrown exception type
     * @return operation result
     * @throws E if the operation throws
     * @throws IllegalStateException If the replication stream for the partition ID has failed, or the partition
     *      is not known.
     */
    <E extends Exception, R> R update(int partitionId, PartitionUpdate<R, E> operation, boolean awaitOperations)
        throws E, IllegalStateException;

    /**
     * As {@link #update(int, PartitionUpdate, boolean)}, waiting for all
     * operations to complete.
     *
     * @param partitionId the ID of the partition to update
     * @param operation operation to perform
     * @param <R> the operation return type
     * @param <E> thrown exception type
     * @return operation result
     * @throws E if the operation throws
     * @throws IllegalStateException If the replication stream for the partition ID has failed, or the partition
     *      is not known.
     */
    default <E extends Exception, R> R update(int partitionId, PartitionUpdate<R, E> operation)
        throws E, IllegalStateException {
        // The default waits for all pending operations on the partition before applying the
        // update. This is the ordered choice. Pass false only when the update does not depend on
        // earlier operations having finished.
        return update(partitionId, operation, true);
    }

    /**
     * Asynchronous form of {@link #update}.
     *
     * @param <E> The exception type that can be thrown on the operation
     * @param <T> The return type of the operation
     * @param partitionId The partition ID to process
     * @param operation The function to execute
     * @param afterAction called once the operation has completed without
     *        errors
     * @return a completion stage for the operation.
     * @throws E if the operation throws
     * @throws IllegalStateException If the replication stream for the partition ID has failed, or the partition
     *      is not known.
     */
    <T, E extends Exception> CompletionStage<T> updateAsync(
        int partitionId,
        PartitionUpdate<? extends CompletionStage<T>, E> operation,
        Runnable afterAction)
        throws E, IllegalStateException;

    /**
     * Performs an action in the order of the after actions of the partition.
     *
     * @param partitionId the ID of the partition
     * @param action The action to perform
     * @return a completion stage to attach other callback methods to
     * @throws IllegalStateException If the replication stream for the partition ID has failed, or the partition
     *      is not known.
     */
    CompletionStage<?> executeInAfterActionOrder(int partitionId, Runnable action)
        throws IllegalStateException;

    /**
     * Execute a consumer for all owned partitions.
     *
     * @param action The consumer to run
     * @param awaitAsynchronous whether we should await asynchronous topic
     *      operations
     */
    void forAllOwnedPartitions(Consumer<PartitionGeneration> action, ForPartitionConcurrency awaitAsynchronous);

    /**
     * As {@link #forAllOwnedPartitions} with
     * {@link ForPartitionConcurrency#ASYNCHRONOUS_TOPIC_OPERATIONS}.
     *
     * @param action The consumer to run
     */
    default void forAllOwnedPartitions(Consumer<PartitionGeneration> action) {
        // As with the single-partition default, asynchronous topic operations are not awaited, so
        // each owned partition's consumer may run before that partition's pending operations
        // complete.
        forAllOwnedPartitions(action, ForPartitionConcurrency.ASYNCHRONOUS_TOPIC_OPERATIONS);
    }

    /**
     * Runs a consumer if the replication stream is the one that owns the
     * partition.
     *
     * @param partitionId ID of the partition to check
     * @param replicationSession replication stream for the partition
     * @param consumer consumer to run
     */
    void runIfReplicationStreamOwns(
        int partitionId,
        ReplicationSession replicationSession,
        Consumer<PartitionGeneration> consumer);

    /**
     * Run action for all partitions owned by a replication stream.
     *
     * @param replicationSession The peer to look for
     * @param action The action to run for that peer's partitions
     */
    void forAllPartitionsOwnedByReplicationStream(
        ReplicationSession replicationSession,
        Consumer<PartitionGeneration> action);

    /**
     * Get the number of partitions.
     *
     * @return number of partitions
     */
    int getPartitionCount();
}
