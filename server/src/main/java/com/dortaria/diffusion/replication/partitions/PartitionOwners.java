package com.dortaria.diffusion.replication.partitions;

import com.dortaria.diffusion.replication.streams.ReplicationSession;
import com.dortaria.diffusion.replication.topic.partitions.PartitionGeneration;
import com.dortaria.diffusion.utils.tuple.Pair;

import java.util.concurrent.CompletionStage;
import java.util.function.Consumer;

/**
 * Contains the set of owned partitions on this server.
 */
public interface PartitionOwners extends PartitionOwnershipListener {
    /**
     * Controls the maximum number of asynchronous partition operations allowed to be in flight concurrently.
     */
    String ASYNCHRONOUS_OPERATIONS_PROPERTY = "diffusion.maximum_asynchronous_partition_operations";

    /**
     * The default number of concurrent asynchronous operations an existing lock will allow.
     */
    int DEFAULT_MAX_ASYNC_OPERATIONS = 256;

    /**
     * How to interact with concurrent operations for a partition.
     */
    enum ForPartitionConcurrency {
        /**
         * Allow concurrent asynchronous topic operations.
         */
        ASYNCHRONOUS_TOPIC_OPERATIONS,
        /**
         * Wait for any incomplete topic operations
         * before obtaining the lock.
         */
        @Deprecated AWAIT_ASYNCHRONOUS_TOPIC_OPERATIONS
    }

    /**
     * Process a new generation notification from a replication stream.
     * @param generation the generation
     * @param replicationSession the session
     * @param claimer the partition claimer
     */
    void onReplicationStreamGeneration(
        PartitionGeneration generation,
        ReplicationSession replicationSession,
        PartitionClaimer claimer);

    /**
     * Wrap the given action and invoke it immediately if the partition is locally owned.
     * <p>
     * Any asynchronous actions in the given function will respect after-action ordering, but the given action will be
     * executed immediately and there is no guarantee that the partition generation will not change before the
     * asynchronous action completes.
     * <p>
     * Do not attempt to obtain the same partition lock or a lock with a logically lower partition number from within
     * the given action.
     *
     * @param <R> the result type
     * @param <E> the exception type
     * @param partition the partition number
     * @param action the action to invoke if partition ownership is acquired
     * @param concurrency how to interact with concurrent topic operations
     * @return the result or null if the partition is not locally owned
     * @throws E allowed exceptions
     */
    <R, E extends Exception> R forPartition(
        int partition,
        PartitionFunction<R, E> action,
        PartitionOwners.ForPartitionConcurrency concurrency) throws E;

    /**
     * Wrap the given action and invoke it immediately if the partition is locally owned.
     * <p>
     * Any asynchronous actions in the given function will respect after-action ordering, but the given action will be
     * executed immediately and there is no guarantee that the partition generation will not change before the
     * asynchronous action completes.
     * <p>
     * Do not attempt to obtain the same partition lock or a lock with a logically lower partition number from within
     * the given action.
     *
     * @param <R> the result type
     * @param <E> the exception type
     * @param partition the partition number
     * @param action the action to invoke if partition ownership is acquired
     * @return the result or null if the partition is not locally owned
     * @throws E allowed exceptions
     */
    default <R, E extends Exception> R forPartition(
        int partition,
        PartitionFunction<R, E> action) throws E {

        // The default is ASYNCHRONOUS_TOPIC_OPERATIONS, because the other mode is deprecated. A
        // null return means either that the partition is not owned or that the action itself
        // returned null.
        return forPartition(partition, action, PartitionOwners.ForPartitionConcurrency.ASYNCHRONOUS_TOPIC_OPERATIONS);
    }

    /**
     * Gets the current partition generation and whether the recovery was complete, or null if not owned.
     * @param partition the partition number
     * @return the current generation and whether the recovery was complete, or null if not owned
     */
    Pair<PartitionGeneration, Boolean> getPartitionGeneration(int partition);

    /**
     * Allow mutation of a partition generation if a replication stream owns the partition. This ensures exclusive
     * access to the generation becomes after failover, which ensures that multiple servers do not use the generation
     * to write concurrently to the same log.
     * <p>
     * The replication stream can gain partition ownership during the update, but the update will not proceed
     * and an exception will be thrown if the replication stream is lost, same as for
     * {@link #forPartition(int, PartitionFunction)}.
     * <p>
     * Do not modify the generation without using this guard or obtain the same lock concurrently since
     * an IllegalStateException will be thrown.
     * <p>
     * Do not write to the partition log.
     *
     * @param <R> the result type
     * @param <E> the exception type that may be thrown from the operation
     * @param partition the partition number
     * @param action the action to perform
     * @return the result of the update
     * @throws E if the operation throws an exception
     * @throws IllegalStateException if the partition is not locally owned or was updated concurrently
     */
    <E extends Exception, R> R update(
        int partition,
        PartitionUpdate<R, E> action) throws E, IllegalStateException;

    /**
     * Asynchronously update a local partition generation, using it to write to a partition log.
     * <p>
     * Guarantees that the partition generation:
     * <ul>
     * <li>Cannot be updated concurrently until the given partition log operation completes
     * <li>Remains locally owned until the operation completes
     * </ul>
     * <p>
     * Will return a failed future if the server loses ownership during the operation.
     *
     * @param <E> the exception type that may be thrown from the action constructing the future
     * @param <T> the result type
     * @param partition the partition number
     * @param action the action to perform
     * @param afterAction after operation completion in the partition context
     * @return a {@link CompletionStage} for the existing stores
     * @throws E from the given action
     * @throws IllegalStateException if the partition is not locally owned or was updated concurrently
     */
    <T, E extends Exception> CompletionStage<T> updateAsync(
            int partition,
            PartitionUpdate<? extends CompletionStage<T>, E> action,
            Runnable afterAction) throws E, IllegalStateException;

    /**
     * Asynchronously update a local partition generation, using it to write to a partition log.
     * <p>
     * Guarantees that the partition generation:
     * <ul>
     * <li>Cannot be updated concurrently until the given partition log operation completes
     * <li>Remains locally owned until the operation completes
     * </ul>
     * <p>
     * Will return a failed future if the server loses ownership during the operation.
     *
     * @param partition the partition number
     * @param action the action to perform
     * @param <T> the result type
     * @param <E> the exception type that may be thrown from the action constructing the future
     * @return a {@link CompletionStage} for the existing stores
     * @throws E from the given action
     * @throws IllegalStateException if the partition is not locally owned or was updated concurrently
     */
    <T, E extends Exception> CompletionStage<T> updateAsync(
            int partition,
            PartitionUpdate<? extends CompletionStage<T>, E> action) throws E, IllegalStateException;

    /**
     * Execute a blocking action: wait for all asynchronous operations and after actions to complete and then run.
     * <p>
     * DO NOT attempt to execute other topic actions, or obtain partition locks from inside the action.
     *
     * @param partition the partition number
     * @param action the action to be executed.
     * @return a stage that will complete with {@code null} if the after-action was executed successfully,
     *         or completes exceptionally if the after-action could not be executed (e.g. partition not claimed)
     * @throws IllegalStateException if the partition is not locally owned
     */
    CompletionStage<?> executeInAfterActionOrder(int partition, Runnable action) throws IllegalStateException;

    /**
     * Apply a function to each owned partition.
     *
     * @param action The action to perform.
     * @param concurrency How to interact with concurrent topic operations for a partition.
     */
    void forAllOwnedPartitions(
        Consumer<PartitionGeneration> action,
        ForPartitionConcurrency concurrency);

    /**
     * Apply a function to each owned partition, allowing topic operations to run asynchronously.
     *
     * @param action The action to perform.
     */
    default void forAllOwnedPartitions(
        Consumer<PartitionGeneration> action) {

        // The default is ASYNCHRONOUS_TOPIC_OPERATIONS, so the action does not wait for a
        // partition's in-flight topic operations.
        forAllOwnedPartitions(action, PartitionOwners.ForPartitionConcurrency.ASYNCHRONOUS_TOPIC_OPERATIONS);
    }

    /**
     * If the partition is owned locally and given replication stream is recorded as the owner, run the supplied action.
     * <p>
     * Do not attempt to acquire additional partition locks within the action Function; to do so may lead to deadlock.
     *
     * @param partition the partition to run the action on
     * @param replicationSession the replication stream to check ownership for
     * @param action the action to run
     */
    void runIfReplicationStreamOwns(
        int partition,
        com.dortaria.diffusion.replication.streams.ReplicationSession replicationSession,
        Consumer<PartitionGeneration> action);

    /**
     * Execute the supplied function for each partition owned locally and recorded as owned by the supplied replication
     * stream.
     * <p>
     * Do not attempt to acquire additional partition locks within the action Function; to do so may lead to deadlock.
     *
     * @param replicationSession the replication stream to check ownership for
     * @param action the action to run
     */
    void forAllPartitionsOwnedByReplicationStream(
        com.dortaria.diffusion.replication.streams.ReplicationSession replicationSession,
        Consumer<PartitionGeneration> action);

    /**
     * Get the number of partitions on the cluster.
     * @return number of partitions on the cluster
     */
    int getPartitionCount();
}
