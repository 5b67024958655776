/*
 * Tracks which owner each cluster partition has (the local member, a replication session, or
 * unknown) and at which generation, guarding each partition with the monitor of its own
 * PartitionLock. Claims from the local member, from peers and from replication streams go through
 * withLock and PartitionLock.claim, which accepts a strictly newer generation or, at an equal
 * generation, an owner other than UNKNOWN. Updates may only run while the caller already holds
 * that partition's monitor and this member owns the partition; each update receives the generation
 * and a sequential update number. Asynchronous updates and after-actions are queued on a
 * per-partition OperationOrderer, and one Concurrency policy shared by all partitions either
 * throttles them with a semaphore or blocks until each future completes.
 */
package com.dortaria.diffusion.replication.partitions;

import com.hazelcast.core.HazelcastInstance;
import com.dortaria.diffusion.exceptions.DiffusionInterruptedException;
import com.dortaria.diffusion.java8.LambdaCheckedExceptionWorkarounds;
import com.dortaria.diffusion.replication.streams.ReplicationSession;
import com.dortaria.diffusion.replication.streams.outbound.ReplicationStreamBroadcaster;
import com.dortaria.diffusion.replication.topic.partitions.PartitionEvent;
import com.dortaria.diffusion.replication.topic.partitions.PartitionGeneration;
import com.dortaria.diffusion.utils.tuple.Pair;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.stream.IntStream;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Lock guarded access to partition ownership, with one lock per partition.
 */
@ThreadSafe
public final class PartitionOwnersImpl implements PartitionOwners {

    /** Default maximum asynchronous operations in progress */
    private static final int DEFAULT_MAX_ASYNC_OPERATIONS = 256;
    /**
     * Read once from a system property and defaulting to 256; a value of zero or less makes the
     * constructor choose SynchronousConcurrency instead of a semaphore limit.
     */
    private static final int ASYNCHRONOUS_OPERATIONS = Integer.getInteger("diffusion.maximum_asynchronous_partition_operations", DEFAULT_MAX_ASYNC_OPERATIONS);

    private static final Logger LOG = LoggerFactory.getLogger(PartitionOwnersImpl.class);

    static {
        // Warns only when the property overrides the default, so an unchanged setting logs
        // nothing.
        if (ASYNCHRONOUS_OPERATIONS != DEFAULT_MAX_ASYNC_OPERATIONS) {
            LOG.warn("The maximum number of asynchronous operations has been changed from the default value of {} to {}.", DEFAULT_MAX_ASYNC_OPERATIONS, ASYNCHRONOUS_OPERATIONS);
        }
    }

    /**
     * One lock per partition.
     */
    private final PartitionLock<?>[] locks;

    private final ReplicationStreamBroadcaster replicationStreams;

    private final int partitionCount;

    /**
     * The partition count is fixed here from the size of the Hazelcast partition service's
     * partition set; the lock array is never resized afterwards.
     */
    public PartitionOwnersImpl(HazelcastInstance hazelcastInstance, ReplicationStreamBroadcaster replicationStreamBroadcaster) {
        this(hazelcastInstance.getPartitionService().getPartitions().size(), replicationStreamBroadcaster, ASYNCHRONOUS_OPERATIONS);
    }

    /**
     * One Concurrency instance is shared by every PartitionLock, so with the asynchronous policy
     * the permit limit applies across all partitions together, not per partition.
     */
    PartitionOwnersImpl(int partitionCount, ReplicationStreamBroadcaster replicationStreamBroadcaster, int asynchronousConcurrency) {
        this.partitionCount = partitionCount;
        this.replicationStreams = replicationStreamBroadcaster;
        // For example a limit of 256 gives a semaphore with 256 permits, while 0 or -1 gives the
        // blocking synchronous policy.
        Concurrency<?> concurrency = asynchronousConcurrency > 0 ? new AsynchronousConcurrency(asynchronousConcurrency) : new SynchronousConcurrency();
        locks = new PartitionLock[partitionCount];
        for (int i = 0; i < partitionCount; i++) {
            locks[i] = new PartitionLock<>(i, concurrency);
        }
    }

    /**
     * A {@link Concurrency} policy that limits the number of
     * asynchronous operations that we allow in progress. Synchronous
     * operations are still fully synchronous. The thread will be blocked
     * when the number of outstanding asynchronous operations reaches the
     * limit.
     */
    private static final class AsynchronousConcurrency implements Concurrency<AtomicInteger> {

        /**
         * Holds one permit per active token; the permit is taken on the first forPartitionStart
         * and returned only once the token's count falls to zero.
         */
        private final Semaphore semaphore;

        AsynchronousConcurrency(int limit) {
            semaphore = new Semaphore(limit);
        }

        /**
         * Spins on tryAcquire instead of a blocking acquire, so a waiting thread keeps polling;
         * Thread.interrupted clears the interrupt flag before the exception is thrown. The token
         * starts at 1, standing for the lock hold itself.
         */
        @Override
        public AtomicInteger onPartitionLockAcquired() {
            // Spin until a permit is available, checking for interruption
            while (!semaphore.tryAcquire()) {
                // If interrupted, throw exception
                if (Thread.interrupted()) {
                    throw new DiffusionInterruptedException();
                }
            }
            return new AtomicInteger(1);
        }

        /**
         * The token counts the lock hold plus each pending asynchronous operation. Example:
         * acquire gives 1, two async updates raise it to 3, releasing the lock drops it to 2, and
         * the two after-action completions drop it to 1 then 0, which returns the permit.
         */
        private void maybeRelease(AtomicInteger token) {
            if (token.decrementAndGet() == 0) {
                semaphore.release();
            }
        }

        @Override
        public void onPartitionLockReleased(AtomicInteger token) {
            maybeRelease(token);
        }

        @Override
        public void onAsynchronousOperation(AtomicInteger token, CompletionStage<?> future) {
            // Incremented before the operation is queued, so the permit stays held until the
            // matching onAfterActionComplete, even after the partition lock is released.
            token.incrementAndGet();
        }

        @Override
        public void onAfterActionComplete(AtomicInteger token) {
            maybeRelease(token);
        }

    }

    /**
     * A {@link Concurrency} policy that waits for all parts of the
     * asynchronous operation to complete before returning.
     */
    private static class SynchronousConcurrency implements Concurrency<Object> {

        /**
         * The token carries no state; returning this only satisfies the interface.
         */
        @Override
        public Object onPartitionLockAcquired() {
            return this;
        }

        @Override
        public void onPartitionLockReleased(Object token) {
            // Nothing to do
        }

        /**
         * Blocks the calling thread, still inside the partition monitor, until the future
         * completes. A failed future is only logged at trace and swallowed, so the operation is
         * still queued on the orderer afterwards; an interrupt becomes
         * DiffusionInterruptedException with the cause attached.
         */
        @Override
        public void onAsynchronousOperation(Object token, CompletionStage<?> future) {
            try {
                future.toCompletableFuture().get();
            }
            catch (ExecutionException e) {
                LOG.trace("get() failed exceptionally", e);
            }
            catch (InterruptedException e) {// NOSONAR
                throw new DiffusionInterruptedException(e);
            }
        }

        @Override
        public void onAfterActionComplete(Object token) {
            // Nothing to do
        }

    }

    @Override
    public void onPartitionClaimed(
        PartitionGeneration notification,
        RecoverPartition recoverPartition) {
        int partition = notification.getPartition();
        LOG.trace("onPartitionClaimed " + partition);

        // The claim, the wait for earlier operations and the recovery callback all run under the
        // one partition monitor, so no update on this partition can interleave with them.
        withLock(partition, lock -> {

            // Succeeds when the notification's generation is newer than the stored one; a
            // successful claim also resets the update counter to -1.
            if (lock.claim(ConstantOwner.LOCAL_MEMBER, notification)) {
                LOG.trace("lock.claim for " + partition + " true");
                // Drains asynchronous operations queued under earlier ownership before recovery
                // starts, so recovery does not overlap them.
                lock.waitForAsynchronousOperations();
                PartitionGeneration updatedNotification = recoverPartition.onPartitionClaimed(notification);
                // A changed notification may only differ by having completed
                // file recovery for the same partition and generation
                if (!updatedNotification.equals(notification)) {
                    if (!updatedNotification.isFileRecoveryComplete()
                        || partition != updatedNotification.getPartition()
                        || notification.getGeneration() != updatedNotification.getGeneration()) {
                        throw new AssertionError(notification + ", " + updatedNotification);
                    }
                    // Replaces only the generation; the owner stays LOCAL_MEMBER from the claim
                    // above.
                    lock.setPartitionGeneration(updatedNotification);
                }
            }
            else {
                LOG.trace("lock.claim for " + partition + " false");
            }
        });
    }

    @Override
    public void onPartitionClaimedByPeer(PartitionGeneration notification) {
        // Ownership is captured before the claim because claim overwrites the owner with UNKNOWN;
        // an UNKNOWN owner can only win with a strictly newer generation.
        withLock(notification.getPartition(), lock -> {
            boolean wasOurs = lock.isOwnedByThisMember();
            if (lock.claim(ConstantOwner.UNKNOWN, notification)) {
                // PARTITION_LOST is broadcast only when the partition moved away from this member,
                // not when it moved between other owners.
                if (wasOurs) {
                    replicationStreams.broadcastPartitionEvent(
                            new PartitionEvent(PartitionEvent.Type.PARTITION_LOST, notification));
                }
            }
        });
    }

    @Override
    public void onReplicationStreamGeneration(
        PartitionGeneration notification,
        ReplicationSession session,
        PartitionClaimer partitionClaimer) {
        int partition = notification.getPartition();
        // The lambda parameter is typed explicitly so the generic lock type is fixed for this
        // call.
        withLock(partition, (PartitionLock<Object> lock) -> {
            boolean wasOurs = lock.isOwnedByThisMember();
            // When this member already owns the partition at the same generation, ownership is
            // left unchanged and the partition is handed to the claimer instead.
            if (wasOurs && notification.getGeneration() == lock.getPartitionGeneration().getGeneration()) {
                // shortcut: we already have this generation
                partitionClaimer.claimPartition(partition);
            }
            else if (lock.claim(session, notification)) {
                if (wasOurs) {
                    replicationStreams.broadcastPartitionEvent(
                        new PartitionEvent(PartitionEvent.Type.PARTITION_LOST, notification));
                    // Block until outstanding asynchronous operations
                    // complete, before returning
                    lock.waitForAsynchronousOperations();
                }
            }
        });
    }

    @Override
    public void runIfReplicationStreamOwns(
        int partition,
        ReplicationSession session,
        Consumer<PartitionGeneration> action) {
        withLock(partition, lock -> {
            if (LOG.isTraceEnabled()) {
                LOG.trace("runIfReplicationStreamOwns(session={}, lock={})", session, lock.toString());
            }

            // Compares owners with equals, so sessions match by their own equality while the
            // constant owners match by identity.
            if (lock.isOwner(session)) {
                action.accept(lock.getPartitionGeneration());
            }
        });
    }

    @Override
    public void forAllPartitionsOwnedByReplicationStream(
        ReplicationSession session,
        Consumer<PartitionGeneration> action) {
        // Each partition is locked separately and in turn, so the set of visited partitions is not
        // a single consistent snapshot.
        IntStream.range(0, partitionCount).forEach(
            partition -> runIfReplicationStreamOwns(partition, session, action));
    }

    @Override
    public <R, E extends Exception> R forPartition(
        int partition,
        PartitionFunction<R, E> action,
        PartitionOwners.ForPartitionConcurrency concurrencyPolicy) throws E {
        // The action runs under the monitor with the generation and the local-ownership flag; the
        // start and end calls bracket it so any asynchronous updates issued inside share one
        // concurrency token, and finally releases it even when the action throws.
        return withLock(partition, lock -> {
            if (LOG.isTraceEnabled()) {
                LOG.trace("forPartition(lock={})", lock.toString());
            }

            lock.forPartitionStart(concurrencyPolicy);
            try {
                return action.apply(
                    lock.getPartitionGeneration(),
                    lock.isOwnedByThisMember());
            }
            finally {
                lock.forPartitionEnd();
            }
        });
    }

    @Override
    public Pair<PartitionGeneration, Boolean> getPartitionGeneration(int partition) {
        // Takes no lock: the volatile pair is read once, so the generation and ownership flag
        // returned belong to the same claim.
        return locks[partition].getPartitionGenerationAndOwnership();
    }

    @Override
    public <E extends Exception, R> R update(int partition, PartitionUpdate<R, E> operation, boolean assertNoAsynchronousOperations) throws E {
        // requireLock fails unless the calling thread holds this partition's monitor, as it does
        // inside forPartition or forAllOwnedPartitions, and this member owns the partition.
        PartitionLock<Object> lock = requireLock(partition);
        if (assertNoAsynchronousOperations) {
            // Optionally asserts through the orderer that no asynchronous operations were pushed
            // since its last reset.
            lock.assertNoAsynchronousOperations();
        }
        return call(operation, lock);
    }

    @Override
    public <T, E extends Exception> CompletionStage<T> updateAsync(int partition, PartitionUpdate<? extends CompletionStage<T>, E> operation, Runnable afterAction) throws E {
        PartitionLock<Object> lock = requireLock(partition);
        // The operation's stage is created synchronously under the lock by call, then registered
        // with the concurrency policy and the orderer.
        return lock.pushAsynchronousOperation(call(operation, lock), afterAction);
    }

    @Override
    public CompletionStage<?> executeInAfterActionOrder(int partition, Runnable action) throws IllegalStateException {
        // Queues the action on the partition's orderer with an already-completed future standing
        // in for an operation of its own.
        return requireLock(partition).pushAfterAction(action);
    }

    private <T> PartitionLock<T> requireLock(int partition) {
        PartitionLock<T> lock = lockFor(partition);
        // Thread.holdsLock checks the same monitor withLock synchronizes on, so these entry points
        // only work from inside withLock for the same partition.
        if (!Thread.holdsLock(lock)) {
            throw new IllegalStateException("Thread does not hold partition lock " + lock);
        }
        if (!lock.isOwnedByThisMember()) {
            throw new IllegalStateException("Member does not own partition " + lock);
        }
        return lock;
    }

    private static <T, E extends Exception, R> R call(PartitionUpdate<R, E> operation, PartitionLock<T> lock) throws E {
        // The first update after a claim receives 0, because claim resets the counter to -1 and it
        // is pre-incremented.
        return operation.update(lock.getPartitionGeneration().getGeneration(), lock.incrementExpectedUpdate());
    }

    @Override
    public void forAllOwnedPartitions(Consumer<PartitionGeneration> action, PartitionOwners.ForPartitionConcurrency concurrency) {
        // Partitions not owned by this member are skipped without taking a concurrency token or
        // waiting for operations.
        IntStream.range(0, partitionCount).forEach(pid ->
            withLock(
                pid,
                lock -> {
                    if (LOG.isTraceEnabled()) {
                        LOG.trace("forAllOwnedPartitions(partition={}, lock={})", pid, lock.toString());
                    }

                    if (lock.isOwnedByThisMember()) {
                        lock.forPartitionStart(concurrency);
                        try {
                            action.accept(lock.getPartitionGeneration());
                        }
                        finally {
                            lock.forPartitionEnd();
                        }
                    }
                }));
    }

    @Override
    public int getPartitionCount() {
        return partitionCount;
    }

    private <T, E extends Exception> void withLock(int partition, LambdaCheckedExceptionWorkarounds.ExceptionalConsumer<PartitionLock<T>, E> action) throws E {
        PartitionLock<T> lock = lockFor(partition);
        // Java monitors are reentrant, so a nested withLock on the same partition from the same
        // thread does not deadlock.
        synchronized (lock) {
            action.accept(lock);
        }
    }

    private <T, U, E extends Exception> U withLock(int partition, LambdaCheckedExceptionWorkarounds.ExceptionalFunction<PartitionLock<T>, U, E> function) throws E {
        PartitionLock<T> lock = lockFor(partition);
        synchronized (lock) {
            return function.apply(lock);
        }
    }

    /**
     * The unchecked cast is sound in practice because every lock shares the one Concurrency
     * instance whose token type T is.
     */
    @SuppressWarnings("unchecked")
    private <T> PartitionLock<T> lockFor(int partition) {
        return (PartitionLock<T>) locks[partition];
    }

    /**
     * Owner markers for cases with no replication session; sessions are stored directly as the
     * owner object.
     */
    private enum ConstantOwner {
        UNKNOWN, LOCAL_MEMBER
    }

    private static final class PartitionLock<T> {
        /**
         * Control synchronization with regards to asynchronous operations
         */
        private final Concurrency<T> concurrencyControl;

        /**
         * Each partition has its own orderer, so asynchronous operations are ordered per partition
         * only.
         */
        private final OperationOrderer orderer;

        /**
         * Written only under the monitor but volatile so getPartitionGenerationAndOwnership can
         * read it without locking.
         */
        @GuardedBy("this") private volatile Pair<PartitionGeneration, Object> partitionGenerationAndOwner;

        /**
         * The update number expected of the next write. This is used to check
         * that functions committing to the partition do so in the order in
         * that they are executed.
         */
        @GuardedBy("this") private int expectedUpdate = -1;

        /**
         * The concurrency token for the current set of operations that hold up the lock
         */
        @GuardedBy("this") private T concurrencyToken;

        /**
         * Nesting depth of the operations currently holding this lock
         */
        @GuardedBy("this") private int reentrantOperations;

        PartitionLock(int partition, Concurrency<T> concurrencyControl) {
            this.concurrencyControl = concurrencyControl;
            this.orderer = new OperationOrderer();
            // Starting at generation -1 makes any claim with generation 0 or above count as newer.
            partitionGenerationAndOwner = Pair.of(new PartitionGeneration(partition, -1, false), ConstantOwner.UNKNOWN);
        }

        void assertNoAsynchronousOperations() {
            orderer.assertNoOperationsSinceLastReset();
        }

        /**
         * Claim ownership of the partition under the conditions that the new owner's
         * generation is newer than the current one, or have the same generation and the
         * new owner is the replication stream.
         *
         * @param notification the owning generation
         * @return whether the calling thread is allowed to update the partition.
         */
        boolean claim(Object newOwner, PartitionGeneration notification) {
            if (LOG.isTraceEnabled()) {
                LOG.trace("claim(newOwner={}, notification={}, lock={})", newOwner, notification, this.toString());
            }

            // Example with a stored generation of 3: a notification of 4 is accepted; 3 with
            // UNKNOWN is rejected; 3 with a session is accepted; 2 is always rejected.
            final int oldGeneration = getPartitionGeneration().getGeneration();
            int newGeneration = notification.getGeneration();
            if (newGeneration > oldGeneration
                || (newGeneration == oldGeneration && canClaimWithoutGenerationChange(newOwner))) {
                partitionGenerationAndOwner = Pair.of(notification, newOwner);
                // Resetting the counter makes the next incrementExpectedUpdate return 0 for the
                // new ownership.
                expectedUpdate = -1;
                return true;
            }
            else {
                return false;
            }
        }

        private boolean canClaimWithoutGenerationChange(Object newOwner) {
            assert newOwner != ConstantOwner.LOCAL_MEMBER : this;

            // A claim with the same generation never changes the owner back to UNKNOWN
            return newOwner != ConstantOwner.UNKNOWN;
        }

        PartitionGeneration getPartitionGeneration() {
            return partitionGenerationAndOwner.getFirst();
        }

        void setPartitionGeneration(PartitionGeneration partitionGeneration) {
            // Keeps the current owner and swaps only the generation, writing a new pair so readers
            // never see a mix.
            partitionGenerationAndOwner = Pair.of(partitionGeneration, getOwner());
        }

        private Object getOwner() {
            return partitionGenerationAndOwner.getSecond();
        }

        boolean isOwner(Object o) {
            return getOwner().equals(o);
        }

        boolean isOwnedByThisMember() {
            return getOwner() == ConstantOwner.LOCAL_MEMBER;
        }

        /**
         * Allocate a new update number for a committing update
         *
         * @return the allocated update number
         */
        int incrementExpectedUpdate() {
            // Pre-increment, so the sequence after a reset runs 0, 1, 2.
            return ++expectedUpdate;
        }

        void waitForAsynchronousOperations() {
            orderer.waitForOperationsAndReset();
        }

        void forPartitionStart(ForPartitionConcurrency concurrencyPolicy) {
            // Waiting happens before the nesting count rises, so a nested call with this policy
            // also drains operations pushed by its outer call.
            if (concurrencyPolicy == ForPartitionConcurrency.AWAIT_ASYNCHRONOUS_TOPIC_OPERATIONS) {
                waitForAsynchronousOperations();
            }
            ++reentrantOperations;
            // Only the outermost entry takes a token, so nested forPartition calls on the same
            // thread reuse it and do not take a second permit.
            if (reentrantOperations == 1) {
                // This is the first entry into the lock for this operation, so setup for asynchronous operations
                // (such as take semaphores etc)
                concurrencyToken = concurrencyControl.onPartitionLockAcquired();
            }
        }

        void forPartitionEnd() {
            --reentrantOperations;
            // Only the outermost exit releases; with the asynchronous policy the permit can
            // outlive this exit while queued operations remain.
            if (reentrantOperations == 0) {
                // This is the last exit from the lock for this operation, so release any asynchronous semaphores
                concurrencyControl.onPartitionLockReleased(concurrencyToken);
            }
        }

        <U> CompletionStage<U> pushAsynchronousOperation(CompletionStage<U> operation, Runnable afterAction) {
            // Captured now because a later forPartitionStart can replace concurrencyToken before
            // the completion callback runs.
            T token = concurrencyToken;
            // With the synchronous policy this blocks until the operation completes, before it is
            // handed to the orderer.
            concurrencyControl.onAsynchronousOperation(token, operation);
            // whenComplete runs on success and on failure, so the token count is decremented
            // either way.
            return orderer.pushAsynchronousOperation(operation, afterAction)
                .whenComplete((r, e) -> concurrencyControl.onAfterActionComplete(token));
        }

        CompletionStage<?> pushAfterAction(Runnable afterAction) {
            T token = concurrencyToken;
            // The completed future lets the after-action hold the token count like an operation,
            // and the synchronous policy returns from it at once.
            concurrencyControl.onAsynchronousOperation(token, CompletableFuture.completedFuture(null));
            return orderer.pushAfterAction(afterAction)
                .whenComplete((r, e) -> concurrencyControl.onAfterActionComplete(token));
        }

        Pair<PartitionGeneration, Boolean> getPartitionGenerationAndOwnership() {
            // A single volatile read keeps the generation and the ownership flag from the same
            // pair.
            final Pair<PartitionGeneration, Object> pgAndOwner = partitionGenerationAndOwner;
            return Pair.of(pgAndOwner.getFirst(), pgAndOwner.getSecond() == ConstantOwner.LOCAL_MEMBER);
        }

        @Override
        public String toString() {
            return getClass().getSimpleName()
                + '[' + partitionGenerationAndOwner + ", " + expectedUpdate + ']';
        }
    }

    /**
     * Per token the calls come in this order: onPartitionLockAcquired once, then any number of
     * onAsynchronousOperation calls each matched later by onAfterActionComplete, with
     * onPartitionLockReleased once on the outermost exit.
     */
    private interface Concurrency<T> {

        /**
         * Construct a synchronization token for an operation on a {@link PartitionLock}
         *
         * @return The token representation
         */
        T onPartitionLockAcquired();

        /**
         * Release a synchronization token from a {@link PartitionLock}
         *
         * @param token The token representation.
         */
        void onPartitionLockReleased(T token);

        /**
         * Register an asynchronous operation against a synchronization token
         *
         * @param token The token representation.
         * @param future The asynchronous operation.
         */
        void onAsynchronousOperation(T token, CompletionStage<?> future);

        /**
         * Release a synchronization token from a {@link PartitionLock}
         *
         * @param token The token representation.
         */
        void onAfterActionComplete(T token);

    }
}
