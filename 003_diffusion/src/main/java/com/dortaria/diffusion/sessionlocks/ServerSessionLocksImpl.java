/*
 * Keeps this server's record of named session locks: who holds each lock and which sessions wait
 * for it, with each relation indexed both by lock name and by session. A request for a free lock
 * is queued, and then a waiter is put forward to the global allocator. When that future completes,
 * every queued callback of the winning session receives the same acquisition, or the sequence is
 * handed back and another waiter is tried. Releases, disconnections and closures free locks,
 * return their sequence to the allocator and restart competition. All four maps are guarded by the
 * instance monitor, and the asynchronous completion and the session listener take that monitor
 * too.
 */
package com.dortaria.diffusion.sessionlocks;

import com.dortaria.diffusion.client.session.Session;
import com.dortaria.diffusion.client.session.impl.SessionLockAcquisition;
import com.dortaria.diffusion.client.session.impl.SessionLockRequest;
import com.dortaria.diffusion.client.session.impl.SessionLockRequestCancellation;
import com.dortaria.diffusion.client.types.PathPermission;
import com.dortaria.diffusion.clients.ClientCloseReason;
import com.dortaria.diffusion.clients.InternalClient;
import com.dortaria.diffusion.clients.manager.ClientSessions;
import com.dortaria.diffusion.clients.manager.ClientSessionsListener;
import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.server.security.authorisation.annotations.PathPermissions;
import com.dortaria.diffusion.utils.tuple.Pair;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Record of session lock activity.
 *
 * <p>Records locks in independent maps
 * so that it has an efficient way to look up any of:
 * <ul>
 * <li>The session for a lock
 * <li>The locks held by a session
 * <li>Which sessions are requesting a lock
 * <li>The lock requests being made by a session
 * </ul>
 */
@ThreadSafe
public final class ServerSessionLocksImpl implements ServerSessionLocks {

    /**
     * Logs under the interface's name rather than this class's.
     */
    private static final Logger LOG =
        LoggerFactory.getLogger(ServerSessionLocks.class);

    /// A sentinel value to replace a lock
    /// while the local server awaits for notification
    /// that it is globally active.
    private static final Pair<InternalClient, SessionLockAcquisition> AWAITING_GLOBAL_LOCK =
        Pair.of(null, null);

    /**
     * Holds, for each lock name, its holder and acquisition, or the sentinel while competition is
     * in progress; any entry for a name stops a new competition from starting for it.
     */
    @GuardedBy("this")
    private final Map<String, Pair<InternalClient, SessionLockAcquisition>> locks =
        new HashMap<>();

    /**
     * Lists each session's held acquisitions, mirroring the non-sentinel entries of the locks map;
     * a session key is removed once its list empties.
     */
    @GuardedBy("this")
    private final Map<InternalClient, List<SessionLockAcquisition>> locksByOwner =
        new HashMap<>();

    /**
     * Maps lock name to waiting sessions in first-request order, and each session to its pending
     * requests keyed by request id; a session's inner map is removed when it empties, so it is
     * never empty while present.
     */
    @GuardedBy("this")
    private final Map<String, Map<InternalClient, Map<Long, RequestEntry>>> requests =
        new HashMap<>();

    /**
     * Reverse index of the requests map: the lock names each session waits for, used on
     * reconnection and on close.
     */
    @GuardedBy("this")
    private final Map<InternalClient, Set<String>> requestsByOwner =
        new HashMap<>();

    private final GlobalSessionLocks globalLocks;

    /**
     * Constructor.
     *
     * @param sessions the interface for session management
     * which this class should listen to
     * so that it can clean up session locks
     * when sessions close
     * @param globalLocks the interface for acquiring locks globally
     */
    public ServerSessionLocksImpl(
            ClientSessions sessions,
            GlobalSessionLocks globalLocks) {
        this.globalLocks = globalLocks;
        // The listener lets disconnection and closure free locks and requests held by a session.
        sessions.addListener(new SessionsListener());
    }

    /**
     * A session that already holds the lock gets its existing acquisition at once; if another
     * session holds it, or it is under competition (the sentinel's null holder never equals the
     * session), the request is queued. A free lock is queued and then competed for, so the
     * callback may be answered before this method returns when the allocator's future is already
     * complete, because the monitor is reentrant.
     */
    @PathPermissions(
        value = PathPermission.ACQUIRE_LOCK,
        path = "$2.getLockName()")
    @Override
    public synchronized void acquireLock(
            InternalClient session,
            SessionLockRequest request,
            CommandService.ServiceCallback<SessionLockAcquisition> callback) {
        String lockName = request.getLockName();
        Pair<InternalClient, SessionLockAcquisition> lock = locks.get(lockName);
        if (lock != null) {
            if (session.equals(lock.getFirst())) {
                LOG.debug("{} already owns {}", session, lock);
                callback.respond(lock.getSecond());
            }
            else {
                addWaiter(session, request, callback);
            }
        }
        else {
            // The waiter must be recorded first, because competition picks its candidate from the
            // requests map and would otherwise find nobody.
            addWaiter(session, request, callback);
            competeForLock(lockName);
        }
    }

    /**
     * Several requests from one session for one lock are kept side by side by request id; a
     * repeated request id replaces the earlier entry and its callback.
     */
    private void addWaiter(
            InternalClient session,
            SessionLockRequest request,
            CommandService.ServiceCallback<SessionLockAcquisition> callback) {
        String lockName = request.getLockName();
        // The insertion-ordered map keeps sessions in the order of their first request, and
        // re-adding an existing session does not move it.
        requests.computeIfAbsent(lockName, k -> new LinkedHashMap<>())
            .computeIfAbsent(session, k -> new HashMap<>())
            .put(request.getRequestId(), new RequestEntry(request, callback));
        requestsByOwner
            .computeIfAbsent(session, r -> new HashSet<>())
            .add(lockName);
    }

    /**
     * Removes one request id; when it was the session's last request for the lock, the session
     * leaves both indexes, and the lock's entry goes once nobody waits. Unknown names, sessions or
     * ids change nothing. A session already competing is dropped later, when activation finds no
     * entry for it.
     */
    @PathPermissions(
        value = PathPermission.ACQUIRE_LOCK,
        path = "$2.getLockName()")
    @Override
    public synchronized void cancelRequest(
            InternalClient session,
            SessionLockRequestCancellation request) {
        String lockName = request.getLockName();
        removeFromCollectionValue(requests, lockName, requestsForLock -> {
            removeFromCollectionValue(requestsForLock, session, lockRequestsBySession -> {
                lockRequestsBySession.remove(request.getRequestId());
                if (lockRequestsBySession.isEmpty()) {
                    removeFromRequestByOwner(session, lockName);
                    return true;
                }
                return false;
            });
            return requestsForLock.isEmpty();
        });
    }

    /**
     * The set is removed only when the name was present and its removal leaves the set empty.
     */
    private void removeFromRequestByOwner(InternalClient owner, String lockName) {
        removeFromCollectionValue(
            requestsByOwner,
            owner,
            lockNames -> lockNames.remove(lockName)
                && lockNames.isEmpty());
    }

    /**
     * The two-argument remove succeeds only if the recorded pair equals this session and
     * acquisition, so an acquisition that is not the current one returns false and leaves all
     * state unchanged.
     */
    @PathPermissions(
        value = PathPermission.ACQUIRE_LOCK,
        path = "$2.getLockName()")
    @Override
    public synchronized boolean releaseLock(
            InternalClient session,
            SessionLockAcquisition request) {
        String lockName = request.getLockName();
        Pair<InternalClient, SessionLockAcquisition> oldLock = Pair.of(session, request);
        if (locks.remove(lockName, oldLock)) {
            removeFromCollectionValue(locksByOwner, session, v -> {
                v.remove(request);
                return v.isEmpty();
            });
            completeReleaseLock(session, request);
            return true;
        }
        return false;
    }

    @Override
    public synchronized boolean isEmpty() {
        return locks.isEmpty()
            && locksByOwner.isEmpty()
            && requests.isEmpty()
            && requestsByOwner.isEmpty();
    }

    /**
     * Callers remove the lock's entry first, because competition for the next waiter places the
     * sentinel and asserts the name was free. The sequence is handed back to the allocator before
     * competing, so the next holder receives a fresh one.
     */
    private void completeReleaseLock(InternalClient session, SessionLockAcquisition lock) {
        LOG.debug("Releasing {} held by {}", lock, session);
        String lockName = lock.getLockName();
        globalLocks.unlock(lockName, lock.getSequence());
        competeForLock(lockName);
        session.journalSessionLockReleased(lock);
    }

    /**
     * Does nothing when no waiter is suitable, leaving the name absent. Otherwise the sentinel
     * marks the name as contended until the allocator answers. A successful activation installs
     * the holder. A failed activation hands the sequence back and tries the next waiter. An
     * allocator failure removes the sentinel and retries at once, with no delay.
     */
    private void competeForLock(String lockName) {
        InternalClient competitor = suitableWaiter(lockName);
        if (competitor != null) {
            // Delivered notification may be before mapping has been changed
            // (not likely but possible)
            // so set the lock with a sentinel
            // until the local server has completed
            // activating it.
            Pair<InternalClient, SessionLockAcquisition> oldLock = locks.put(lockName, AWAITING_GLOBAL_LOCK);
            assert oldLock == null : oldLock;
            globalLocks.lock(lockName, competitor)
                .whenComplete((sequence, exception) -> {
                    // The completion may run on another thread, so it takes the monitor before
                    // touching the maps.
                    synchronized (ServerSessionLocksImpl.this) {
                        if (sequence != null) {
                            // A false result means activation already removed the sentinel,
                            // because returning null from compute deletes the entry, so the name
                            // is free for the next attempt.
                            if (!activateWaiter(lockName, competitor, sequence)) {
                                // Successfully acquired a lock from the global allocator,
                                // but could not use it -
                                // rather than keep it 'on hold',
                                // explicitly give up this opportunity.
                                globalLocks.unlock(lockName, sequence);
                                // Find another waiting session to try
                                competeForLock(lockName);
                            }
                        }
                        else {
                            // A null sequence, whether from a failed future or not, is handled as
                            // a failure and retried.
                            LOG.debug(
                                "{} retrying acquistion of session lock {}",
                                competitor, lockName, exception);
                            // Stop waiting on the global servers for a lock
                            locks.remove(lockName);
                            // Retry immediately
                            competeForLock(lockName);
                        }
                    }
                });
        }
    }

    /**
     * Scans waiters in arrival order and returns the first that is connected or has no
     * connection-bound minimal scope. Skipped waiters stay queued; returns null when the lock has
     * no waiters or none qualifies.
     */
    private InternalClient suitableWaiter(String lockName) {
        for (Map.Entry<InternalClient, Map<Long, RequestEntry>> entry : requests.getOrDefault(lockName, Collections.emptyMap())
                .entrySet()) {
            InternalClient session = entry.getKey();
            if (session.isConnected()
                    || minimalScope(entry.getValue().values()) != Session.SessionLockScope.UNLOCK_ON_CONNECTION_LOSS) {
                return session;
            }
            else {
                // Waiter has disconnected and the lock only exists while it's connected,
                // so don't select the waiter as a suitable new owner
            }
        }
        return null;
    }

    /**
     * Takes the least scope by enum declaration order; get() would throw on an empty collection,
     * which is safe here only because a session's request map is removed whenever it empties.
     */
    private static Session.SessionLockScope minimalScope(Collection<RequestEntry> requests) {
        return requests.stream().map(RequestEntry::getScope).min(Comparator.naturalOrder()).get();
    }

    /**
     * Replaces the sentinel with the winner, or removes it, and returns whether a holder was
     * installed. The connection check is repeated because the session may have disconnected since
     * it was chosen. For example, a session with requests 7 and 9 pending has both callbacks
     * answered with one acquisition carrying their minimal scope, and it leaves both request
     * indexes.
     */
    private boolean activateWaiter(String lockName, InternalClient session, Long sequence) {
        return locks.compute(lockName, (k, v) -> {
            assert v == AWAITING_GLOBAL_LOCK : v;
            Map<InternalClient, Map<Long, RequestEntry>> requestsForLock = requests.getOrDefault(lockName, Collections.emptyMap());
            Map<Long, RequestEntry> entry = requestsForLock.get(session);
            if (entry == null) {
                // Session is no longer waiting, bail
                return null;
            }
            else {
                Collection<RequestEntry> requestsToActivate = entry.values();
                Session.SessionLockScope minimalScope = minimalScope(requestsToActivate);
                if (minimalScope == Session.SessionLockScope.UNLOCK_ON_CONNECTION_LOSS && !session.isConnected()) {
                    // Waiter has disconnected and the lock only exists while it's connected,
                    // so there is no new owner
                    return null;
                }
                else {
                    removeFromCollectionValue(requests, lockName, x -> {
                        x.remove(session);
                        return x.isEmpty();
                    });
                    removeFromRequestByOwner(session, lockName);
                    SessionLockAcquisition lock = new SessionLockAcquisition(lockName, sequence, minimalScope);
                    requestsToActivate.forEach(r -> r.respond(lock));
                    locksByOwner
                        .computeIfAbsent(session, s -> new ArrayList<>())
                        .add(lock);
                    return Pair.of(session, lock);
                }
            }
        }) != null;
    }

    /**
     * Pairs a pending request with the callback that will receive its acquisition.
     */
    private static final class RequestEntry {

        private final SessionLockRequest request;
        private final CommandService.ServiceCallback<SessionLockAcquisition> callback;

        RequestEntry(
                SessionLockRequest request,
                CommandService.ServiceCallback<SessionLockAcquisition> callback) {
            this.request = request;
            this.callback = callback;
        }

        /**
         * @return the scope
         */
        Session.SessionLockScope getScope() {
            return request.getScope();
        }

        void respond(SessionLockAcquisition acquisition) {
            callback.respond(acquisition);
        }
    }

    /**
     * The predicate may change the value and returns true to drop the key; for an absent key it is
     * never invoked.
     */
    private static <K, V> void removeFromCollectionValue(
            Map<K, V> map,
            K key,
            Predicate<V> remover) {
        map.computeIfPresent(key, (k, v) -> remover.test(v) ? null : v);
    }

    private final class SessionsListener implements ClientSessionsListener {

        @Override
        public void onSessionCreated(InternalClient session) {
        }

        /**
         * Starts competition for each lock this session waits on that has no holder or competitor,
         * since it may have been passed over while disconnected. The set is copied because an
         * activation during the loop removes names from this session's set.
         */
        @Override
        public void onSessionConnected(InternalClient session) {
            synchronized (ServerSessionLocksImpl.this) {
                new ArrayList<>(requestsByOwner
                    .getOrDefault(session, Collections.emptySet()))
                    .forEach(lockName -> {
                        // Leaves a held or contended lock alone, preserving the free-name
                        // precondition of competition.
                        if (!locks.containsKey(lockName)) {
                            competeForLock(lockName);
                        }
                    });
            }
        }

        /**
         * Only connection-bound locks are released; other held locks, and every pending request,
         * stay in place. Each lock leaves the locks map before its release, as the release
         * restarts competition.
         */
        @Override
        public void onSessionDisconnected(InternalClient session) {
            synchronized (ServerSessionLocksImpl.this) {
                List<SessionLockAcquisition> locksForSession = locksByOwner.get(session);
                if (locksForSession != null) {
                    Iterator<SessionLockAcquisition> i = locksForSession.iterator();
                    while (i.hasNext()) {
                        SessionLockAcquisition oldLock = i.next();
                        if (oldLock.getScope() == Session.SessionLockScope.UNLOCK_ON_CONNECTION_LOSS) {
                            locks.remove(oldLock.getLockName());
                            completeReleaseLock(session, oldLock);
                            i.remove();
                        }
                    }
                    if (locksForSession.isEmpty()) {
                        locksByOwner.remove(session);
                    }
                }
            }
        }

        /**
         * Releases every held lock whatever its scope, then drops the session from each lock's
         * waiters; returning null removes its reverse-index entry.
         */
        @Override
        public void onSessionClosed(InternalClient session, ClientCloseReason closeReason) {
            synchronized (ServerSessionLocksImpl.this) {
                List<SessionLockAcquisition> locksForSession = locksByOwner.remove(session);
                if (locksForSession != null) {
                    locksForSession.forEach(v -> {
                        locks.remove(v.getLockName());
                        completeReleaseLock(session, v);
                    });
                }
                requestsByOwner.computeIfPresent(session, (k, lockNames) -> {
                    lockNames.forEach(entry -> {
                        removeFromCollectionValue(requests, entry, lockRequests -> {
                            lockRequests.remove(session);
                            return lockRequests.isEmpty();
                        });
                    });
                    return null;
                });
            }
        }

    }
}
