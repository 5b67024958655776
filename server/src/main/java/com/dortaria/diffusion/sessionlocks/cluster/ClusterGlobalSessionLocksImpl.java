package com.dortaria.diffusion.sessionlocks.cluster;

import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.HazelcastInstanceNotActiveException;
import com.hazelcast.map.IMap;
import com.hazelcast.map.listener.EntryRemovedListener;
import com.dortaria.diffusion.SessionLockBean;
import com.dortaria.diffusion.client.features.control.clients.ClientControl;
import com.dortaria.diffusion.clients.InternalClient;
import com.dortaria.diffusion.clustering.ClusterMember;
import com.dortaria.diffusion.command.commands.sessionlocks.SessionLockDetailsImpl;
import com.dortaria.diffusion.hazelcast.sessionlocks.ClaimSessionLock;
import com.dortaria.diffusion.hazelcast.sessionlocks.ClusterLockAllocation;
import com.dortaria.diffusion.hazelcast.sessionlocks.IsSessionLockForUnknownServer;
import com.dortaria.diffusion.hazelcast.sessionlocks.RemoveSessionLock;
import com.dortaria.diffusion.replication.ClusterService;
import com.dortaria.diffusion.session.impl.SessionIdImpl;
import com.dortaria.diffusion.sessionlocks.GlobalSessionLocks;
import com.dortaria.diffusion.sessionlocks.SessionLockQueries;
import com.dortaria.diffusion.util.concurrent.threads.CommonThreadPools;
import com.dortaria.diffusion.utils.ConfigurationUtils;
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
 * A {@link GlobalSessionLocks} implementation that uses Hazelcast to communicate with across the cluster.
 */
@ThreadSafe
public final class ClusterGlobalSessionLocksImpl implements GlobalSessionLocks, SessionLockQueries, Startable {

  /**
   * The property used to override the default time between reconciliations.
   * <p>
   * The default value is 60000ms
   */
  public static final String LOCK_RECONCILIATION_FREQUENCY_PROPERTY =
      "diffusion.cluster_session_locks_reconciliation.millis";
  private static final Logger LOG = LoggerFactory.getLogger(ClusterGlobalSessionLocksImpl.class);
  /**
   * Read once when the class loads, and used both as the first delay and as the delay between
   * reconciliation runs.
   */
  private static final long RECONCIILIATION_MS =
      ConfigurationUtils.getLongSystemProperty(LOCK_RECONCILIATION_FREQUENCY_PROPERTY, 60000L);

  /**
   * The name used to identify the session lock map in the Hazelcast cluster.
   */
  public static final String SESSION_LOCK_MAP = "df.hz.sesssonlocks";

  /**
   * The key is lock name, so this implementation has one lock per map entry.
   */
  private final IMap<String, ClusterLockAllocation> lockMap;

  /**
   * Tracks outstanding claim requests.
   * <p>
   * The key is lock name, the pair is claimant name (local server name plus {@link SessionId}) and the result to
   * complete when the claim succeeds.
   */
  @GuardedBy("this")
  private final Map<String, Pair<String, CompletableFuture<Long>>> waiters = new HashMap<>();

  private final ClusterMember localMember;
  private final ClusterService clusterService;
  private final ScheduledExecutorService backgroundThreadPool;
  private volatile ScheduledFuture<?> reconciliation;

  /**
   * Constructor.
   */
  public ClusterGlobalSessionLocksImpl(final HazelcastInstance hazelcast,
      final ClusterMember localMember,
      final ClusterService clusterService,
      final CommonThreadPools threadPools) {

    this.localMember = localMember;
    this.clusterService = clusterService;
    this.backgroundThreadPool = threadPools.getBackgroundThreadPool();
    lockMap = hazelcast.getMap(SESSION_LOCK_MAP);
  }

  @Override
  public void start() {

    // When a lock is removed, retry the local waiter for it, if any.
    EntryRemovedListener<String, String> removedListener = event -> {
      // This runs for every removal in the cluster map, whichever member holds the lock, so each
      // member retries its own waiter.
      String lockName = event.getKey();

      Pair<String, CompletableFuture<Long>> waiter;
      // The monitor is held only for the lookup; tryClaim is asynchronous and runs without it.
      synchronized (this) {
        waiter = waiters.get(lockName);
      }

      LOG.trace("Lock {} released, waiter={}", lockName, waiter);

      if (waiter != null) {
        tryClaim(lockName, waiter.getFirst(), waiter.getSecond());
      }
    };
    // Passing false means events carry no values; only the key is needed here.
    lockMap.addEntryListener(removedListener, false);

    clusterService.addMasterOnlyMembershipListener(new ClusterService.ClusterMembershipListener() {

      @Override
      public void onMemberJoin(ClusterMember clusterMember) {
        // Nothing to do
      }

      @Override
      public void onMemberLeave(ClusterMember clusterMember) {
        LOG.trace("Member left, removing stale locks");
        // Locks held by a member that left are never unlocked by it, so they must be cleared for
        // waiters elsewhere to succeed.
        tidyStaleLocks();
      }
    });

    // Periodically attempt to claim local waiters.
    reconciliation = backgroundThreadPool.scheduleWithFixedDelay(
        this::reconcileWaitersWithLocks, RECONCIILIATION_MS, RECONCIILIATION_MS, TimeUnit.MILLISECONDS);
  }

  /**
   * Holds the monitor for the whole run, so lock() and removeWaiter() wait until the stale-lock
   * removal and the claim submissions finish.
   */
  private synchronized void reconcileWaitersWithLocks() {
    if (LOG.isTraceEnabled()) {
      LOG.trace("Reconciling locks for {} waiters", waiters.size());
    }

    if (waiters.isEmpty()) {
      return;
    }

    // Remove stale locks before retrying the waiters.
    tidyStaleLocks();

    // Iterates a copy because a claim callback can call removeWaiter on this thread, since the
    // monitor is reentrant, and would otherwise change the map mid-iteration.
    new HashMap<>(waiters).forEach((lockName, waiter) -> tryClaim(lockName, waiter.getFirst(), waiter.getSecond()));
  }

  /**
   * Remove all locks that are held by members not in the current cluster member list.
   */
  private void tidyStaleLocks() {
    try {
      lockMap.removeAll(new IsSessionLockForUnknownServer());
    } catch (HazelcastInstanceNotActiveException e) {
      // Thrown when we try to remove locks as the node is shutting down.
      LOG.trace("Failed to remove stale locks because the server is shutting down.", e);
    }
  }

  @Override
  public void stop() {
    // start schedules the reconciliation again. The lock map listener goes with the Hazelcast
    // instance, which stops later.
    reconciliation.cancel(false);
  }

  @Override
  public synchronized CompletableFuture<Long> lock(String lockName, InternalClient session) {
    CompletableFuture<Long> result = new CompletableFuture<>();

    // The "server:session" form must match toLockDetail, which splits the owner on ':' to recover
    // both parts.
    String claimer = localMember.getServerName() + ':' + session.getSessionId();

    // Only one outstanding request per lock name on this server, even across different sessions; a
    // second one fails at once.
    Pair<String, CompletableFuture<Long>> oldWaiter = waiters.putIfAbsent(lockName, Pair.of(claimer, result));
    if (oldWaiter != null) {
      throw new IllegalStateException(
          "This implementation does not support multiple outstanding requests for the same lock");
    }

    tryClaim(lockName, claimer, result);
    return result;
  }

  @Override
  public void unlock(String lockName, long sequence) {
    try {
      lockMap.submitToKey(lockName, new RemoveSessionLock(sequence));
    } catch (HazelcastInstanceNotActiveException e) {
      // Thrown when we try to remove locks as the node is shutting down.
      LOG.trace("Failed to remove lock because the server is shutting down.", e);
    }
  }

  private void tryClaim(String lockName, String claimer, CompletableFuture<Long> result) {

    try {
      // Three outcomes: an exception fails the request, a sequence means the lock was granted, and
      // null means another claimant holds it.
      lockMap.submitToKey(lockName, new ClaimSessionLock(localMember, claimer))
          .whenComplete((sequence, t) -> {
            if (t != null) {
              LOG.trace("{} failed to claim lock {}", claimer, lockName, t);
              // The waiter is removed before the result completes, so code run on completion can
              // call lock() again for the same name without hitting the duplicate-request check.
              removeWaiter(lockName, claimer, result);
              result.completeExceptionally(t);
            } else if (sequence != null) {
              LOG.trace("{} claimed lock {} with sequence {}", claimer, lockName, sequence);
              removeWaiter(lockName, claimer, result);

              // If the result has already completed (e.g. cancelled), release the lock just claimed.
              if (!result.complete(sequence)) {
                LOG.trace("Reverting duplicate lock");
                unlock(lockName, sequence);
              }
            } else {
              // The lock is held elsewhere; the waiter stays registered and is retried later.
              LOG.trace("{} failed to claim lock {}", claimer, lockName);
            }
          });
    } catch (HazelcastInstanceNotActiveException e) {
      // Thrown when we try to lock as the node is shutting down.
      LOG.trace("Failed to claim lock because the server is shutting down.", e);
    }
  }

  /**
   * Remove the entry from the waiters map if this is still the same outstanding request.
   * <p>
   * Calling this twice for the same waiter is harmless.
   */
  private synchronized void removeWaiter(String lockName, String expectedClaimer,
      CompletableFuture<Long> expectedResult) {
    waiters.computeIfPresent(lockName, (k, v) -> {
      // If this is the same waiter
      if (v.getSecond() == expectedResult) {
        assert v.getFirst().equals(expectedClaimer);
        return null;
      } else { // This waiter has been superseded
        // A different waiter can only be registered once this request's result has completed.
        assert expectedResult.isDone();
        return v;
      }
    });
  }

  @Override
  public boolean isCurrentLockSequence(String lockName, long sequence) {
    ClusterLockAllocation current = lockMap.get(lockName);
    // A sequence from an earlier allocation returns false once the lock has been released and
    // claimed again.
    return current != null && current.getSequence() == sequence;
  }

  @Override
  public Optional<SessionLockBean> getLockAllocation(String lockName) {
    return Optional.ofNullable(lockMap.get(lockName)).map(ClusterGlobalSessionLocksImpl::toLockOwner);
  }

  @Override
  public Map<String, SessionLockBean> getAllLockAllocations() {
    return lockMap.entrySet().stream()
        .collect(Collectors.toMap(Map.Entry::getKey, e -> toLockOwner(e.getValue())));
  }

  @Override
  public boolean isEmpty() {
    if (!lockMap.isEmpty()) {
      return false;
    }
    synchronized (this) {
      return waiters.isEmpty();
    }
  }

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

  @Override
  public ClientControl.SessionLockDetails getLockDetails(String lockName) {
    return toLockDetail(lockName, lockMap.get(lockName));
  }

  @Override
  public Map<String, ClientControl.SessionLockDetails> getAllLockDetails() {
    return lockMap.entrySet().stream()
        .collect(Collectors.toMap(Map.Entry::getKey, e -> toLockDetail(e.getKey(), e.getValue())));
  }

  private static ClientControl.SessionLockDetails toLockDetail(String lockName, ClusterLockAllocation lock) {
    if (lock == null) {
      // Null means nobody holds the lock.
      return null;
    } else {
      // parts[0] is the server name and parts[1] is the session id, as built in lock().
      String[] parts = lock.getOwner().split(":");
      return new SessionLockDetailsImpl(lockName, SessionIdImpl.parseString(parts[1]), lock.getSequence());
    }
  }

}
