/*
 * Tracks, for each partition, which member or replication session owns it and at which generation,
 * and serialises all work on a partition by synchronizing on that partition's PartitionLock.
 * Claims from the local member, from peers and from replication streams go through one claim rule,
 * and a claim that takes a partition away from this member is broadcast as PARTITION_LOST. Callers
 * run work inside a concurrency unit opened by forPartition, forAllOwnedPartitions or
 * onPartitionClaimed. From inside that unit they may call update, updateAsync or
 * executeInAfterActionOrder, which all require the calling thread to hold the monitor and this
 * member to own the partition. A single Concurrency strategy is shared by every lock: it either
 * caps the number of open units and their outstanding asynchronous operations with one semaphore,
 * or waits for each asynchronous operation on the calling thread.
 */
package com.dortaria.diffusion.replication.partitions;

import com.hazelcast.core.HazelcastInstance;
import com.dortaria.diffusion.exceptions.DiffusionInterruptedException;
import com.dortaria.diffusion.java8.LambdaCheckedExceptionWorkarounds;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.replication.streams.ReplicationSession;
import com.dortaria.diffusion.replication.streams.outbound.ReplicationStreamBroadcaster;
import com.dortaria.diffusion.replication.topic.partitions.PartitionEvent;
import com.dortaria.diffusion.replication.topic.partitions.PartitionGeneration;
import com.dortaria.diffusion.util.concurrent.ConcurrencyUtilities;
import com.dortaria.diffusion.utils.ConfigurationUtils;
import com.dortaria.diffusion.utils.tuple.Pair;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.concurrent.CompletionStage;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.stream.IntStream;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;

/**
 * Implementation of {@link PartitionOwners}.
 */
@ThreadSafe
public final class PartitionOwnersImpl implements PartitionOwners {

    /**
     * Read once per class load; a value above zero selects the semaphore-limited strategy in the
     * public constructor, and zero or less selects the blocking synchronous strategy.
     */
    private static final int ASYNCHRONOUS_OPERATIONS = ConfigurationUtils.getIntegerSystemProperty(
            ASYNCHRONOUS_OPERATIONS_PROPERTY, DEFAULT_MAX_ASYNC_OPERATIONS);

    private static final Logger LOG = I18nLogger.getLogger(PartitionOwnersImpl.class);

    /**
     * One lock per partition, indexed by partition number; each element is also the monitor that
     * withLock synchronizes on, so an index outside 0 to partitionCount-1 fails with an array
     * index exception.
     */
    private final PartitionLock<?>[] locks;

    private final ReplicationStreamBroadcaster replicationStreams;

    private final int partitionCount;

    /**
     * Takes the partition count from the Hazelcast partition service and the concurrency limit
     * from the system property.
     */
    public PartitionOwnersImpl(
        HazelcastInstance hazelcastInstance,
        ReplicationStreamBroadcaster replicationStreamBroadcaster) {
        this(
            hazelcastInstance.getPartitionService().getPartitions().size(),
            replicationStreamBroadcaster,
            ASYNCHRONOUS_OPERATIONS);
    }

    PartitionOwnersImpl(
        int partitionCount,
        ReplicationStreamBroadcaster replicationStreamBroadcaster,
        int asynchronousConcurrency) {

        // Compares the system property, not the asynchronousConcurrency argument, so the warning
        // depends only on configuration.
        if (ASYNCHRONOUS_OPERATIONS != DEFAULT_MAX_ASYNC_OPERATIONS) {
            LOG.warn("ASYNC_OPERATION_MAX_SET", DEFAULT_MAX_ASYNC_OPERATIONS, ASYNCHRONOUS_OPERATIONS);
        }

        this.partitionCount = partitionCount;
        this.replicationStreams = replicationStreamBroadcaster;

        // One strategy instance is passed to every lock, so an asynchronous limit of 4 allows at
        // most 4 permit-holding units across all partitions together, not 4 per partition.
        Concurrency<?> concurrency = asynchronousConcurrency > 0 ?
            new AsynchronousConcurrency(asynchronousConcurrency) :
            new SynchronousConcurrency();

        this.locks = new PartitionLock<?>[partitionCount];
        for (int i = 0; i < partitionCount; ++i) {
            locks[i] = new PartitionLock<>(i, concurrency);
        }
    }

    /**
     * Encapsulates the strategy to limit concurrency in this partition store.
     *
     * @param <T> the concurrency token type
     */
    private interface Concurrency<T> {

        /**
         * Open a concurrency unit.
         * @return A token to identify this concurrency unit and any asynchronous operations that it initiates
         */
        T onPartitionLockAcquired();

        /**
         * Close a concurrency unit.
         * @param token The concurrency token; always refers to the token used to begin this concurrency unit.
         */
        void onPartitionLockReleased(T token);

        /**
         * Register initiation of an asynchronous operation during a concurrency unit.
         * @param token The concurrency token; always refers to the token opened by the current concurrency unit.
         * @param future   The operation that has been initiated.
         */
        void onAsynchronousOperation(T token, CompletionStage<?> future);

        /**
         * Register completion of an asynchronous operation.
         * @param token The concurrency token; always refers to the token opened by the concurrency unit that
         * pushed the asynchronous operation.
         */
        void onAsynchronousOperationComplete(T token);
    }

    /**
     * Each concurrency unit takes one permit. Its token counts the unit itself plus its pending
     * asynchronous operations, and the permit is returned only when that count reaches zero.
     * Example: open gives 1, two pushed operations give 3, closing the unit gives 2, and the two
     * completions give 1 then 0, which releases the permit.
     */
    private static final class AsynchronousConcurrency implements Concurrency<AtomicInteger> {

        private final Semaphore semaphore;

        AsynchronousConcurrency(int limit) {
            semaphore = new Semaphore(limit);
        }

        @Override
        public AtomicInteger onPartitionLockAcquired() {
            // Spins with tryAcquire instead of a blocking acquire, checking for interruption on
            // each turn; Thread.interrupted clears the flag before the exception is thrown.
            while (!semaphore.tryAcquire()) {
                Thread.onSpinWait();
                if (Thread.interrupted()) {
                    throw new DiffusionInterruptedException();
                }
            }

            // The count of pending operations is initialized to 1 to represent the concurrency unit
            return new AtomicInteger(1);
        }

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
            // The future itself is not used; completion is reported separately through
            // onAsynchronousOperationComplete, which decrements the same token.
            token.incrementAndGet();
        }

        @Override
        public void onAsynchronousOperationComplete(AtomicInteger token) {
            maybeRelease(token);
        }
    }

    /**
     * Imposes no limit on units; instead each asynchronous operation is waited for on the pushing
     * thread while it still holds the partition monitor, so the operation has finished before the
     * caller continues.
     */
    private static final class SynchronousConcurrency implements Concurrency<Object> {

        @Override
        public Object onPartitionLockAcquired() {
            // Return something non-null
            return this;
        }

        @Override
        public void onPartitionLockReleased(Object token) {
        }

        @Override
        public void onAsynchronousOperation(Object token, CompletionStage<?> future) {
            try {
                future.toCompletableFuture().get();
            }
            catch (ExecutionException e) {
                // The failure is only logged at trace level here
                LOG.trace("get() failed exceptionally", e);
            }
            catch (InterruptedException e) {
                // Interruption while waiting is rethrown as an unchecked exception, so it
                // propagates out of the partition operation that pushed the future.
                throw new DiffusionInterruptedException(e);
            }
        }

        @Override
        public void onAsynchronousOperationComplete(Object token) {

        }
    }

    /**
     * After a successful local claim, drains the old generation's operations, then runs recovery
     * inside an ASYNCHRONOUS_TOPIC_OPERATIONS unit. The executor handed to recovery calls
     * executeInAfterActionOrder, which checks that the thread holds the monitor, so it only
     * succeeds when used on this thread while recovery is running.
     */
    @Override
    public void onPartitionClaimed(
        PartitionGeneration notification, RecoverPartition recoverPartition) {

        int partition = notification.getPartition();
        LOG.trace("onPartitionClaimed {}", partition);
        withLock(partition, lock -> {

            // A rejected claim means the notification is not newer than the current generation, so
            // nothing is drained or recovered.
            if (!lock.claim(ConstantOwner.LOCAL_MEMBER, notification)) {
                LOG.trace("lock.claim for " + partition + " false");
                return;
            }

            LOG.trace("lock.claim for " + partition + " true");

            // Wait for operations under the old generation to have exited,
            // before we start recovering the partition
            lock.waitForAsynchronousOperations();

            try {
                // Open a concurrency unit for the recovery
                lock.beginConcurrencyUnit(PartitionOwners.ForPartitionConcurrency.ASYNCHRONOUS_TOPIC_OPERATIONS);
                PartitionGeneration updatedNotification = recoverPartition.onPartitionClaimed(
                    notification,
                    // Run the recovery's file actions in after-action order
                    r -> executeInAfterActionOrder(partition, r));
                // Recovery may change only the file-recovery flag. For example, generation 5 with
                // recovery incomplete may become generation 5 complete, but a different partition,
                // a different generation or a still-incomplete result raises AssertionError.
                if (!updatedNotification.equals(notification)) {
                    if (!updatedNotification.isFileRecoveryComplete()
                        || partition != updatedNotification.getPartition()
                        || notification.getGeneration() != updatedNotification.getGeneration()) {

                        throw new AssertionError(notification + ", " + updatedNotification);
                    }
                    // Update the partition generation to reflect the recovery
                    lock.setPartitionGeneration(updatedNotification);
                }
            }
            finally {
                // Runs even if recovery throws, so the unit's token is decremented and, in
                // asynchronous mode, its permit can still be returned.
                lock.endConcurrencyUnit();
            }

        });
    }

    /**
     * A peer's claim records UNKNOWN as owner, and the claim rule rejects UNKNOWN at an equal
     * generation, so only a strictly newer generation takes the partition from this member.
     */
    @Override
    public void onPartitionClaimedByPeer(PartitionGeneration notification) {
        withLock(notification.getPartition(), lock -> {
            boolean wasOurs = lock.isOwnedByThisMember();

            if (lock.claim(ConstantOwner.UNKNOWN, notification) && wasOurs) {

                replicationStreams.broadcastPartitionEvent(new PartitionEvent(
                    PartitionEvent.Type.PARTITION_LOST, notification));
            }
        });
    }

    @Override
    public void onReplicationStreamGeneration(
        PartitionGeneration notification,
        ReplicationSession session,
        PartitionClaimer partitionClaimer) {

        int partition = notification.getPartition();
        withLock(partition, lock -> {
            boolean wasOurs = lock.isOwnedByThisMember();

            // Only an owned partition at the same generation returns early here, so when the claim
            // below succeeds with wasOurs true, the notification's generation must be strictly
            // newer.
            if (wasOurs && notification.getGeneration() == lock.getPartitionGeneration().getGeneration()) {
                // The stream reports the generation we already own, so reassert the claim
                partitionClaimer.claimPartition(partition);
                return;
            }

            // A session may claim at an equal or higher generation; losing local ownership is
            // broadcast, then the lost generation's queued operations are drained while the
            // monitor is still held.
            if (lock.claim(session, notification) && wasOurs) {

                replicationStreams.broadcastPartitionEvent(new PartitionEvent(PartitionEvent.Type.PARTITION_LOST, notification));

                lock.waitForAsynchronousOperations();
            }
        });
    }

    @Override
    public void runIfReplicationStreamOwns(
        int partition, ReplicationSession session, Consumer<PartitionGeneration> action) {

        withLock(partition, lock -> {
            if (LOG.isTraceEnabled()) {
                LOG.trace("runIfReplicationStreamOwns(session={}, lock={})", session, lock.toString());
            }
            // Ownership is tested with equals on the stored owner, so the action runs only for the
            // session recorded by the last accepted claim.
            if (lock.isOwner(session)) {
                action.accept(lock.getPartitionGeneration());
            }
        });
    }

    /**
     * Locks each partition separately and in turn, so ownership of earlier partitions may change
     * while later ones are being visited.
     */
    @Override
    public void forAllPartitionsOwnedByReplicationStream(
        ReplicationSession session, Consumer<PartitionGeneration> action) {

        IntStream.range(0, partitionCount)
            .forEach(partition -> runIfReplicationStreamOwns(partition, session, action));
    }

    /**
     * Runs the action under the monitor inside a concurrency unit, passing the current generation
     * and whether this member owns it. Because the monitor is held, the action may call update,
     * updateAsync or executeInAfterActionOrder; the AWAIT_ASYNCHRONOUS_TOPIC_OPERATIONS policy
     * drains queued operations before the action starts.
     */
    @Override
    public <R, E extends Exception> R forPartition(
        int partition, PartitionFunction<R, E> action, ForPartitionConcurrency concurrencyPolicy) throws E {

        return withLock(partition, lock -> {
            if (LOG.isTraceEnabled()) {
                LOG.trace("forPartition(lock={})", lock.toString());
            }
            lock.beginConcurrencyUnit(concurrencyPolicy);
            try {
                return action.apply(lock.getPartitionGeneration(), lock.isOwnedByThisMember());
            }
            finally {
                lock.endConcurrencyUnit();
            }
        });
    }

    @Override
    public Pair<PartitionGeneration, Boolean> getPartitionGeneration(int partition) {
        // Reads without the monitor; the volatile pair is read once, so the generation and
        // ownership flag agree with each other but may already be out of date.
        return locks[partition].getPartitionGenerationAndOwnership();
    }

    @Override
    public <E extends Exception, R> R update(
            int partition, PartitionUpdate<R, E> operation) throws E {
        // Throws IllegalStateException unless called under this partition's monitor by the owning
        // member.
        PartitionLock<Object> pl = requireLock(partition);
        return call(operation, pl);
    }

    @Override
    public <T, E extends Exception> CompletionStage<T> updateAsync(
            int partition, PartitionUpdate<? extends CompletionStage<T>, E> operation,
            Runnable afterAction) throws E {

        // The operation is invoked synchronously here; only its returned stage is registered with
        // the orderer and charged to the concurrency token currently stored on the lock.
        PartitionLock<Object> lock = requireLock(partition);
        return lock.pushAsynchronousOperation(call(operation, lock), afterAction);
    }

    @Override
    public <T, E extends Exception> CompletionStage<T> updateAsync(
            int partition, PartitionUpdate<? extends CompletionStage<T>, E> operation) throws E {

        PartitionLock<Object> lock = requireLock(partition);
        return lock.pushAsynchronousOperation(call(operation, lock));
    }

    @Override
    public CompletionStage<?> executeInAfterActionOrder(int partition, Runnable action) throws IllegalStateException {
        final PartitionLock<Object> lock = requireLock(partition);
        // The generation is captured now; the action is skipped if the
        // generation has changed by the time the after-action runs.
        final int pg = lock.getPartitionGeneration().getGeneration();
        // The after-action counts as an asynchronous operation of the current unit, so in
        // asynchronous mode it holds the unit's permit until it has run or been skipped.
        return lock.pushAfterAction(() -> {
            if (pg == lock.getPartitionGeneration().getGeneration()) {
                action.run();
            }
        });
    }

    /**
     * The monitor check comes first, so a caller without the lock gets that message even if the
     * partition is not owned.
     */
    private <T> PartitionLock<T> requireLock(int partition) {
        PartitionLock<T> pl = lockFor(partition);
        if (Thread.holdsLock(pl)) {
            if (pl.isOwnedByThisMember()) {
                return pl;
            }
            throw new IllegalStateException("Member does not own partition " + pl);
        }
        throw new IllegalStateException("Thread does not hold partition lock " + pl);
    }

    private static <T, E extends Exception, R> R call(PartitionUpdate<R, E> operation, PartitionLock<T> lock) throws E {
        // expectedUpdate is reset to -1 by each accepted claim, so the first update after a claim
        // receives 0, then 1, 2 and so on, alongside the current generation.
        return operation.update(lock.getPartitionGeneration().getGeneration(), lock.incrementExpectedUpdate());
    }

    @Override
    public void forAllOwnedPartitions(Consumer<PartitionGeneration> action, ForPartitionConcurrency concurrency) {

        // A unit is opened only for partitions this member owns at the moment its lock is held;
        // other partitions are skipped without touching the concurrency strategy.
        IntStream.range(0, partitionCount).forEach(
            pid -> withLock(pid, lock -> {
                if (LOG.isTraceEnabled()) {
                    LOG.trace("forAllOwnedPartitions(partition={}, lock={})", pid, lock.toString());
                }
                if (lock.isOwnedByThisMember()) {
                    lock.beginConcurrencyUnit(concurrency);
                    try {
                        action.accept(lock.getPartitionGeneration());
                    }
                    finally {
                        lock.endConcurrencyUnit();
                    }
                }
        }));
    }

    @Override
    public int getPartitionCount() {
        return partitionCount;
    }

    /**
     * Owner values other than a replication session: UNKNOWN for a peer or no claim yet,
     * LOCAL_MEMBER for this member.
     */
    private enum ConstantOwner {
        UNKNOWN,
        LOCAL_MEMBER
    }

    /**
     * Per-partition state and monitor. Every field marked GuardedBy is changed only while
     * synchronized on this object, through the withLock methods.
     */
    @SuppressFBWarnings({
        // Multi-step operations are performed under the synchronization on the lock
        "AT_NONATOMIC_OPERATIONS_ON_SHARED_VARIABLE",
        "AT_STALE_THREAD_WRITE_OF_PRIMITIVE"
    })
    private static final class PartitionLock<T> {

        private final Concurrency<T> concurrencyControl;

        // Each partition has its own orderer, so draining it waits only for this partition's
        // queued operations and after-actions.
        private final OperationOrderer orderer;

        // Volatile so the pair can be read without the monitor; it is always replaced as a whole,
        // never mutated, keeping generation and owner consistent.
        @GuardedBy("this")
        private volatile Pair<PartitionGeneration, Object> partitionGenerationAndOwner;

        @GuardedBy("this")
        private int expectedUpdate = -1;

        // Token of the most recently opened outermost unit; it is left in place after the unit
        // closes, and operations capture it when they are pushed.
        @GuardedBy("this")
        private T concurrencyToken;

        // Nesting depth of open units on this lock. Only the outermost begin and end reach the
        // strategy: depth 0 to 1 opens a token, and 1 back to 0 closes it.
        @GuardedBy("this")
        private int reentrantOperations;

        PartitionLock(int partition, Concurrency<T> concurrencyControl) {
            this.concurrencyControl = concurrencyControl;
            orderer = new OperationOrderer();
            partitionGenerationAndOwner = Pair.of(new PartitionGeneration(partition, -1, false), ConstantOwner.UNKNOWN);
        }

        // With current generation 3: a notification at 4 is accepted for any owner, at 3 only for
        // a session (UNKNOWN is refused and LOCAL_MEMBER trips the assertion), and at 2 is
        // refused. Acceptance also resets the update counter.
        boolean claim(Object newOwner, PartitionGeneration notification) {

            if (LOG.isTraceEnabled()) {
                LOG.trace("claim(newOwner={}, notification={}, lock={})", newOwner, notification, toString());
            }

            final int oldGeneration = getPartitionGeneration().getGeneration();
            final int newGeneration = notification.getGeneration();
            final boolean validTransition = newGeneration > oldGeneration
                || (newGeneration == oldGeneration && canClaimWithoutGenerationChange(newOwner));

            if (validTransition) {
                partitionGenerationAndOwner = Pair.of(notification, newOwner);
                expectedUpdate = -1;
            }

            return validTransition;
        }

        private boolean canClaimWithoutGenerationChange(Object newOwner) {
            assert newOwner != ConstantOwner.LOCAL_MEMBER : this;
            return newOwner != ConstantOwner.UNKNOWN;
        }

        PartitionGeneration getPartitionGeneration() {
            return partitionGenerationAndOwner.getFirst();
        }

        void setPartitionGeneration(PartitionGeneration partitionGeneration) {
            this.partitionGenerationAndOwner = Pair.of(partitionGeneration, getOwner());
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

        int incrementExpectedUpdate() {
            return ++expectedUpdate;
        }

        // Called while the monitor is held; since pushes require the monitor, no new operation for
        // this partition can be queued while draining.
        void waitForAsynchronousOperations() {
            orderer.waitForOperationsAndReset();
        }

        void beginConcurrencyUnit(ForPartitionConcurrency concurrencyPolicy) {
            // Draining happens before the depth check, so a nested unit with this policy still
            // waits.
            if (concurrencyPolicy == ForPartitionConcurrency.AWAIT_ASYNCHRONOUS_TOPIC_OPERATIONS) {
                waitForAsynchronousOperations();
            }
            ++reentrantOperations;
            if (reentrantOperations == 1) {
                // Open a concurrency unit...
                concurrencyToken = concurrencyControl.onPartitionLockAcquired();
            }
        }

        void endConcurrencyUnit() {
            --reentrantOperations;
            if (reentrantOperations == 0) {
                concurrencyControl.onPartitionLockReleased(concurrencyToken);
            }
        }

        <U> CompletionStage<U> pushAsynchronousOperation(CompletionStage<U> operation, Runnable afterAction) {
            // The token is captured at push time, so a completion that arrives after this unit has
            // closed or a new one has opened still decrements the unit that pushed it.
            final T token = concurrencyToken;
            concurrencyControl.onAsynchronousOperation(token, operation);
            // whenComplete fires on success and on failure, so the pending count always drops; the
            // caller gets the whenComplete stage, not the orderer's stage.
            return orderer.pushAsynchronousOperation(operation, afterAction)
                .whenComplete((r, e) -> concurrencyControl.onAsynchronousOperationComplete(token));
        }

        <U> CompletionStage<U> pushAsynchronousOperation(CompletionStage<U> operation) {
            final T token = concurrencyToken;
            concurrencyControl.onAsynchronousOperation(token, operation);
            return orderer.pushAsynchronousOperation(operation)
                .whenComplete((r, e) -> concurrencyControl.onAsynchronousOperationComplete(token));
        }

        CompletionStage<?> pushAfterAction(Runnable afterAction) {
            final T token = concurrencyToken;
            // Registered with an already completed future, so the synchronous strategy does not
            // block, while the asynchronous strategy still counts it as pending.
            concurrencyControl.onAsynchronousOperation(token, ConcurrencyUtilities.nullCompletedFuture());
            return orderer.pushAfterAction(afterAction)
                .whenComplete((r, e) -> concurrencyControl.onAsynchronousOperationComplete(token));
        }

        Pair<PartitionGeneration, Boolean> getPartitionGenerationAndOwnership() {
            Pair<PartitionGeneration, Object> pgAndOwner = partitionGenerationAndOwner;
            return Pair.of(pgAndOwner.getFirst(), pgAndOwner.getSecond() == ConstantOwner.LOCAL_MEMBER);
        }

        @Override
        public String toString() {
            return getClass().getSimpleName() + '[' + partitionGenerationAndOwner + ", " + expectedUpdate + ']';
        }
    }

    /**
     * Synchronizes on the PartitionLock itself; Java monitors are reentrant, so a thread already
     * inside withLock for a partition can call it again for the same partition.
     */
    private <T, E extends Exception> void withLock(int partition,
        LambdaCheckedExceptionWorkarounds.ExceptionalConsumer<PartitionLock<T>, E> action) throws E {
        PartitionLock<T> lock = lockFor(partition);
        synchronized (lock) {
            action.accept(lock);
        }
    }

    private <T, U, E extends Exception> U withLock(int partition,
        LambdaCheckedExceptionWorkarounds.ExceptionalFunction<PartitionLock<T>, U, E> function) throws E {
        PartitionLock<T> lock = lockFor(partition);
        synchronized (lock) {
            return function.apply(lock);
        }
    }

    private <T> PartitionLock<T> lockFor(int partition) {
        // Unchecked cast; the type parameter is chosen by the caller and erased, so nothing is
        // checked at runtime.
        return (PartitionLock<T>) locks[partition];
    }
}
