/*
 * Grants named locks across cluster members by storing one ClusterLockAllocation per lock name in
 * a shared Hazelcast map, using ClaimSessionLock and RemoveSessionLock entry processors to claim
 * and release them. lock() records the local request in waiters and then tries a claim. If another
 * claimer holds the lock, the request stays in waiters and is retried when a removal event for
 * that name arrives, and again by the periodic reconciliation task. A successful claim completes
 * the request's future with the allocation's sequence, which unlock needs later. start() registers
 * the listeners and the reconciliation task, and stop() only cancels that task.
 */
package com.dortaria.diffusion.sessionlocks.cluster;

import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.HazelcastInstanceNotActiveException;
import com.hazelcast.map.IMap;
import com.hazelcast.map.listener.EntryRemovedListener;
import com.dortaria.diffusion.SessionLockBean;
import com.dortaria.diffusion.clients.InternalClient;
import com.dortaria.diffusion.clustering.ClusterMember;
import com.dortaria.diffusion.hazelcast.sessionlocks.ClaimSessionLock;
import com.dortaria.diffusion.hazelcast.sessionlocks.ClusterLockAllocation;
import com.dortaria.diffusion.hazelcast.sessionlocks.IsSessionLockForUnknownServer;
import com.dortaria.diffusion.hazelcast.sessionlocks.RemoveSessionLock;
import com.dortaria.diffusion.replication.ClusterService;
import com.dortaria.diffusion.sessionlocks.GlobalSessionLocks;
import com.dortaria.diffusion.sessionlocks.SessionLockQueries;
import com.dortaria.diffusion.util.concurrent.threads.CommonThreadPools;
import com.dortaria.diffusion.utils.tuple.Pair;
import com.dortaria.repackaged.picocontainer.Startable;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of {@link GlobalSessionLocks} that co-ordinates with other cluster members via. a Hazelcast IMap.
 *
 * <p>This implementation does not support concurrent outstanding lock requests for the same name.</p>
 *
 */
@ThreadSafe
public final class ClusterGlobalSessionLocksImpl implements GlobalSessionLocks, SessionLockQueries, Startable {
    private static final Logger LOG = LoggerFactory.getLogger(ClusterGlobalSessionLocksImpl.class);
    /**
     * Delay between reconciliation passes, read from a system property and defaulting to 60000 ms
     * (one minute); it is used both as the initial delay and as the fixed delay.
     */
    private static final long RECONCIILIATION_MS =
            Long.getLong("diffusion.cluster_session_locks_reconciliation.millis", 60_000L);

    public static final String SESSION_LOCK_MAP = "df.hz.sesssonlocks";

    private final IMap<String, ClusterLockAllocation> lockMap;

    /**
     * Outstanding local requests, keyed by lock name, each holding the claimer id and the future
     * to complete. lock() allows at most one entry per name, and removeWaiter drops an entry once
     * its claim succeeds or fails.
     */
    @GuardedBy("this")
    private final Map<String, Pair<String, CompletableFuture<Long>>> waiters = new HashMap<>();

    private final ClusterMember localMember;

    private final ClusterService clusterService;

    private final ScheduledExecutorService backgroundThreadPool;

    private volatile ScheduledFuture<?> reconciliation;

    public ClusterGlobalSessionLocksImpl(
            HazelcastInstance hazelcast,
            ClusterMember localMember,
            ClusterService clusterService,
            CommonThreadPools threadPools) {
        this.localMember = localMember;
        this.clusterService = clusterService;
        this.backgroundThreadPool = threadPools.getBackgroundThreadPool();
        this.lockMap = hazelcast.getMap(SESSION_LOCK_MAP);
    }

    @Override
    public void start() {
        // Any removal from the lock map (a release or a purge) may free the lock, so the local
        // waiter for that name, if there is one, retries its claim. The waiter is read under the
        // monitor, but the claim is submitted outside it.
        final EntryRemovedListener<String, String> removedListener = event -> {
            final String lockName = event.getKey();
            final Pair<String, CompletableFuture<Long>> waiter;
            synchronized (this) {
                waiter = waiters.get(lockName);
            }
            LOG.trace("Lock {} released, waiter={}", lockName, waiter);
            if (waiter != null) {
                tryClaim(lockName, waiter.getFirst(), waiter.getSecond());
            }
        };
        // The false argument asks Hazelcast not to include entry values in the events; only the
        // key is needed here.
        lockMap.addEntryListener(removedListener, false);

        clusterService.addMasterOnlyMembershipListener(new ClusterService.ClusterMembershipListener() {
            @Override
            public void onMemberJoin(ClusterMember clusterMember) {
                // Do nothing
            }

            @Override
            public void onMemberLeave(ClusterMember clusterMember) {
                // Purge locks held for members that are no longer in the cluster.
                LOG.trace("Member left, removing stale locks");
                try {
                    // Any entry matching IsSessionLockForUnknownServer is removed; a shutdown
                    // exception is only logged, so the stale locks remain.
                    lockMap.removeAll(new IsSessionLockForUnknownServer());
                } catch (HazelcastInstanceNotActiveException e) {
                    LOG.trace("Failed to remove locks because the server is shutting down.", e);
                }
            }
        });

        // Retries every waiter on a fixed delay, so a waiter can still progress even if no removal
        // event for its name reaches this member.
        reconciliation = backgroundThreadPool.scheduleWithFixedDelay(
                this::reconcileWaitersWithLocks,
                RECONCIILIATION_MS,
                RECONCIILIATION_MS,
                TimeUnit.MILLISECONDS);
    }

    /**
     * Iterates over a copy because claim callbacks call removeWaiter. If the claim future is
     * already complete, that can happen on this thread, which already holds the monitor, and it
     * would then modify waiters while the original map is being iterated.
     */
    private synchronized void reconcileWaitersWithLocks() {
        if (LOG.isTraceEnabled()) {
            LOG.trace("Reconciling locks for {} waiters", waiters.size());
        }
        new HashMap<>(waiters).forEach((lockName, waiter) ->
            tryClaim(lockName, waiter.getFirst(), waiter.getSecond()));
    }

    @Override
    public void stop() {
        // The lock map listener goes with the Hazelcast instance, which stops later.
        if (reconciliation != null) {
            // With false, a reconciliation pass that is already running is allowed to finish.
            reconciliation.cancel(false);
            reconciliation = null;
        }
    }

    @Override
    public synchronized CompletableFuture<Long> lock(String lockName, InternalClient session) {
        final CompletableFuture<Long> result = new CompletableFuture<>();
        // The claimer id has the form "<serverName>:<sessionId>", which ties the claim to both
        // this member and the session.
        final String claimer = localMember.getServerName() + ":" + session.getSessionId();

        // A second request for a name that is still outstanding throws, and the first request is
        // left in place.
        final Pair<String, CompletableFuture<Long>> oldWaiter = waiters.putIfAbsent(
                lockName,
                Pair.of(claimer, result));
        if (oldWaiter != null) {
            throw new IllegalStateException(
                    "This implementation does not support multiple outstanding requests for the same lock");
        }

        // The claim is only submitted here; the future is completed later by the callback in
        // tryClaim, possibly on another thread.
        tryClaim(lockName, claimer, result);
        return result;
    }

    @Override
    public void unlock(String lockName, long sequence) {
        try {
            lockMap.submitToKey(lockName, new RemoveSessionLock(sequence));
        } catch (HazelcastInstanceNotActiveException e) {
            LOG.trace("Failed to remove lock because the server is shutting down.", e);
        }
    }

    /**
     * The entry processor's outcome decides the path: an exception fails and removes the waiter; a
     * non-null sequence means the lock was granted; null means another claimer holds it, so the
     * waiter stays for a later retry. The removal listener and reconciliation can both call this
     * for the same waiter.
     */
    private void tryClaim(String lockName, String claimer, CompletableFuture<Long> result) {
        try {
            lockMap.submitToKey(lockName, new ClaimSessionLock(localMember, claimer))
                    .whenComplete((sequence, t) -> {
                        if (t != null) {
                            LOG.trace("{} failed to claim lock {}", claimer, lockName, t);
                            removeWaiter(lockName, claimer, result);
                            result.completeExceptionally(t);
                        } else if (sequence != null) {
                            LOG.trace("{} claimed lock {} with sequence {}", claimer, lockName, sequence);
                            removeWaiter(lockName, claimer, result);
                            // When two concurrent retries for one waiter each return a sequence,
                            // only the first completes the future. The later sequence is released
                            // straight away so that no lock is held without a caller who knows its
                            // sequence.
                            if (!result.complete(sequence)) {
                                // The result was already completed, so release the lock just claimed
                                LOG.trace("Reverting duplicate lock");
                                unlock(lockName, sequence);
                            }
                        } else {
                            // The lock is held by another claimer
                            LOG.trace("{} failed to claim lock {}", claimer, lockName);
                        }
                    });
        } catch (HazelcastInstanceNotActiveException e) {
            // On shutdown the future is left incomplete and the waiter stays registered.
            LOG.trace("Failed to claim lock because the server is shutting down.", e);
        }
    }

    /**
     * The waiter is matched by future identity, so a late callback from an earlier request cannot
     * remove a newer request under the same name. When the entry belongs to another request, the
     * assert expects this request to have already completed.
     */
    private synchronized void removeWaiter(String lockName, String expectedClaimer, CompletableFuture<Long> expectedResult) {
        waiters.computeIfPresent(lockName, (k, v) -> {
            if (v.getSecond() == expectedResult) {
                // Ensure we are not removing by mistake.
                assert v.getFirst().equals(expectedClaimer);
                return null;
            } else {
                assert expectedResult.isDone();
                return v;
            }
        });
    }

    @Override
    public boolean isCurrentLockSequence(String lockName, long sequence) {
        final ClusterLockAllocation current = lockMap.get(lockName);
        // The result is false when no allocation exists. For example, a stored sequence of 7
        // queried with 6 also gives false.
        return current != null && current.getSequence() == sequence;
    }

    @Override
    public Optional<SessionLockBean> getLockAllocation(String lockName) {
        return Optional.ofNullable(lockMap.get(lockName))
                .map(ClusterGlobalSessionLocksImpl::toLockOwner);
    }

    @Override
    public Map<String, SessionLockBean> getAllLockAllocations() {
        // The keys come from the map's entry set, so they are unique and toMap never meets a
        // duplicate key.
        return lockMap.entrySet().stream()
                .collect(Collectors.toMap(Map.Entry::getKey, e -> toLockOwner(e.getValue())));
    }

    @Override
    public synchronized boolean isEmpty() {
        // Holds the monitor for waiters. The lock map is shared across the cluster, so this stays
        // false while any member holds a lock.
        return lockMap.isEmpty() && waiters.isEmpty();
    }

    /**
     * Builds a read-only view whose session is the allocation's owner string and whose sequence is
     * the allocation's sequence.
     */
    private static SessionLockBean toLockOwner(ClusterLockAllocation clusterLockOwner) {
        return new SessionLockBean() {
            @Override
            public String getSession() {
                return clusterLockOwner.getOwner();
            }

            @Override
            public long getSequence() {
                return clusterLockOwner.getSequence();
            }
        };
    }

}
