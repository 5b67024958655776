/*
 * Keeps a registry of named locks for the server's sessions, with four indexes guarded by this
 * instance's monitor. An acquire records a pending request future. If the name is free,
 * competeForLock picks a waiting session, reserves the name with a placeholder and asks the global
 * lock layer to lock it. The global layer's callback retakes the monitor, and activateWaiter
 * either grants one acquisition to all of that session's requests or frees the name and tries the
 * next waiter. Release, disconnect and close unlock globally and compete again, and a session that
 * connects retries names left free.
 */
package com.dortaria.diffusion.sessionlocks;

import com.dortaria.diffusion.client.features.control.clients.ClientControl;
import com.dortaria.diffusion.client.session.Session;
import com.dortaria.diffusion.client.session.impl.SessionLockAcquisition;
import com.dortaria.diffusion.client.session.impl.SessionLockRequest;
import com.dortaria.diffusion.client.session.impl.SessionLockRequestCancellation;
import com.dortaria.diffusion.client.types.PathPermission;
import com.dortaria.diffusion.clients.ClientCloseReason;
import com.dortaria.diffusion.clients.InternalClient;
import com.dortaria.diffusion.clients.manager.ClientSessions;
import com.dortaria.diffusion.clients.manager.ClientSessionsListener;
import com.dortaria.diffusion.collections.ImmutableEnumSet;
import com.dortaria.diffusion.server.security.authorisation.annotations.PathPermissions;
import com.dortaria.diffusion.server.security.authorisation.enforcement.AccessControl;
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
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.function.Predicate;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation for {@link ServerSessionLocks}.
 * <p>
 * Tracks the locks held and the lock requests pending for each session, and
 * acquires locks through {@link GlobalSessionLocks}.
 */
@ThreadSafe
public final class ServerSessionLocksImpl implements ServerSessionLocks {
    private static final Logger LOG =
            LoggerFactory.getLogger(ServerSessionLocksImpl.class);

    /**
     * Placeholder for a lock that is awaiting completion of acquisition via
     * the {@link GlobalSessionLocks} API.
     */
    private static final Pair<InternalClient, SessionLockAcquisition>
        AWAITING_GLOBAL_LOCK = Pair.of(null, null);

    /**
     * Maps a lock name to its holder and acquisition, or to AWAITING_GLOBAL_LOCK while a global
     * acquisition is in flight. A name with an entry is not competed for until that entry is
     * removed, which competeForLock's assertion relies on.
     */
    @GuardedBy("this")
    private final Map<String, Pair<InternalClient, SessionLockAcquisition>>
        locks = new HashMap<>();
    /**
     * Holds each session's granted acquisitions, kept in step with locks so that disconnect and
     * close find a session's locks without scanning every name. A session's list is removed once
     * it becomes empty.
     */
    @GuardedBy("this")
    private final Map<InternalClient, List<SessionLockAcquisition>>
        locksByOwner = new HashMap<>();
    /**
     * Maps a lock name, then a requesting session, then a request ID, to the pending future. The
     * per-lock map is a LinkedHashMap, so suitableWaiter considers sessions in the order their
     * entries were inserted.
     */
    @GuardedBy("this")
    private final Map<String, Map<InternalClient, Map<Long, RequestEntry>>>
        requests = new HashMap<>();
    /**
     * Reverse index of the lock names each session has pending requests for, used on connect and
     * close. A session's set is dropped once its last name is removed.
     */
    @GuardedBy("this")
    private final Map<InternalClient, Set<String>> requestsByOwner =
        new HashMap<>();
    /**
     * Performs the real locking and unlocking by name and sequence. The query methods also cast it
     * to SessionLockQueries.
     */
    private final GlobalSessionLocks globalLocks;

    /** Permissions required to acquire, cancel or release a lock, on the lock's name. */
    private static final ImmutableEnumSet<PathPermission> ACQUIRE_LOCK_PERMISSIONS =
        ImmutableEnumSet.of(PathPermission.ACQUIRE_LOCK);

    /**
     * Creates a new session locks registry.
     *
     * @param sessions     the client session manager.
     * @param globalLocks  the interface to the global lock acquisition.
     */
    public ServerSessionLocksImpl(
            ClientSessions sessions,
            GlobalSessionLocks globalLocks) {
        this.globalLocks = globalLocks;
        // The listener takes this instance's monitor for every change, just as the synchronized
        // public methods do, so session events and requests never interleave inside the maps.
        sessions.addListener(new SessionsListener());
    }

    @PathPermissions(
            value = PathPermission.ACQUIRE_LOCK,
            path = "$2.getLockName()")
    @Override
    public synchronized CompletionStage<SessionLockAcquisition> acquireLock(
            InternalClient session,
            SessionLockRequest request) {
        // Checks ACQUIRE_LOCK on the lock's name before any state is read or changed. Cancel and
        // release apply the same check.
        AccessControl.check(ACQUIRE_LOCK_PERMISSIONS, request.getLockName());
        final String lockName = request.getLockName();
        final Pair<InternalClient, SessionLockAcquisition> lock =
            locks.get(lockName);
        if (lock != null) {
            // A session that already holds the lock gets its existing acquisition at once. The new
            // request is not recorded, and its scope is ignored.
            if (session.equals(lock.getFirst())) {
                LOG.debug("{} already owns {}", session, lock);
                return CompletableFuture.completedFuture(lock.getSecond());
            } else {
                // The lock belongs to another session, or the placeholder marks an acquisition in
                // flight, whose null holder does not match this session. The request joins the
                // waiters.
                return addWaiter(session, request);
            }
        } else {
            // The waiter is registered before competing so that suitableWaiter can see it.
            // Competition may still pick an earlier waiter rather than this session.
            final CompletionStage<SessionLockAcquisition> result =
                addWaiter(session, request);
            competeForLock(lockName);

            // If the global layer completes synchronously, the callback has already run on this
            // thread and the future may be complete; otherwise it completes later in that
            // callback.
            return result;
        }
    }

    /**
     * Records a pending request in both indexes and returns its uncompleted future. A second
     * request from the same session with the same request ID replaces the earlier entry in the
     * map.
     */
    private CompletionStage<SessionLockAcquisition> addWaiter(
            InternalClient session,
            SessionLockRequest request) {
        final String lockName = request.getLockName();
        final Map<InternalClient, Map<Long, RequestEntry>> lockRequests =
            requests.computeIfAbsent(
                    lockName,
                    k -> new LinkedHashMap<>());
        final RequestEntry result = new RequestEntry(request);
        lockRequests.computeIfAbsent(session, k -> new HashMap<>())
            .put(request.getRequestId(), result);
        requestsByOwner.computeIfAbsent(session, r -> new HashSet<>())
            .add(lockName);

        return result;
    }

    @PathPermissions(
            value = PathPermission.ACQUIRE_LOCK,
            path = "$2.getLockName()")
    @Override
    public synchronized void cancelRequest(
            InternalClient session,
            SessionLockRequestCancellation request) {
        AccessControl.check(ACQUIRE_LOCK_PERMISSIONS, request.getLockName());
        final String lockName = request.getLockName();

        // Removes the request ID, then the session's map if that left it empty, dropping the name
        // from requestsByOwner too, then the lock's map if no sessions remain. An unknown name,
        // session or ID changes nothing, and the removed future is not completed here. An
        // acquisition already in flight is not stopped; activateWaiter finds the entry gone and
        // refuses it.
        removeFromCollectionValue(requests, lockName, requestsForLock -> {
            removeFromCollectionValue(requestsForLock, session, lockRequestsBySession -> {
                lockRequestsBySession.remove(request.getRequestId());
                if (lockRequestsBySession.isEmpty()) {
                    removeFromRequestByOwner(session, lockName);

                    return true;
                } else {
                    return false;
                }
            });

            return requestsForLock.isEmpty();
        });
    }

    /**
     * Drops lockName from the owner's set and removes the set once it is empty. If the name was
     * absent, the && short-circuits and the set is kept as it is.
     */
    private void removeFromRequestByOwner(
            InternalClient owner,
            String lockName) {
        removeFromCollectionValue(
            requestsByOwner,
            owner,
            lockNames -> lockNames.remove(lockName) && lockNames.isEmpty());
    }

    @PathPermissions(
            value = PathPermission.ACQUIRE_LOCK,
            path = "$2.getLockName()")
    @Override
    public synchronized boolean releaseLock(
            InternalClient session,
            SessionLockAcquisition request) {
        AccessControl.check(ACQUIRE_LOCK_PERMISSIONS, request.getLockName());
        final String lockName = request.getLockName();
        final Pair<InternalClient, SessionLockAcquisition> oldLock =
            Pair.of(session, request);
        // Map.remove(key, value) removes the entry only if its current value equals a pair of this
        // session and this acquisition. Otherwise the method returns false without touching any
        // other map.
        if (locks.remove(lockName, oldLock)) {
            // Keeps locksByOwner in step with locks, dropping the session's list once it is empty.
            removeFromCollectionValue(locksByOwner, session, v -> {
                v.remove(request);

                return v.isEmpty();
            });
            // Unlocks globally and offers the name to the next suitable waiter.
            completeReleaseLock(session, request);
            return true;
        }
        return false;
    }

    @Override
    public synchronized boolean isEmpty() {
        // True only when all four indexes are empty. A global acquisition in flight keeps this
        // false through its placeholder in locks.
        return locks.isEmpty()
            && locksByOwner.isEmpty()
            && requests.isEmpty()
            && requestsByOwner.isEmpty();
    }

    @Override
    public synchronized ClientControl.SessionLockDetails getLockDetails(String lockName) {
        // Details are read from the global lock object, not from the local maps. The cast throws
        // ClassCastException if that object does not implement SessionLockQueries.
        return ((SessionLockQueries) globalLocks).getLockDetails(lockName);
    }

    @Override
    public synchronized Map<String, ClientControl.SessionLockDetails> getAllLockDetails() {
        return ((SessionLockQueries) globalLocks).getAllLockDetails();
    }

    /**
     * Callers remove the name from locks first, because competeForLock asserts the name is free
     * before placing the placeholder. The global unlock uses the acquisition's sequence, then the
     * name is competed for, then the release is journalled on the session.
     */
    private void completeReleaseLock(
            InternalClient session,
            SessionLockAcquisition lock) {
        LOG.debug("Releasing {} held by {}", lock, session);
        final String lockName = lock.getLockName();
        globalLocks.unlock(lockName, lock.getSequence());
        competeForLock(lockName);
        session.journalSessionLockReleased(lock);
    }

    /**
     * Does nothing when no waiter is suitable, which leaves the name absent from locks so that a
     * later acquire or connect can compete for it. Otherwise it reserves the name with the
     * placeholder and asks the global layer to lock it for the chosen session.
     */
    private void competeForLock(String lockName) {
        final InternalClient competitor = suitableWaiter(lockName);
        if (competitor != null) {
            final Pair<InternalClient, SessionLockAcquisition> oldLock =
                locks.put(lockName, AWAITING_GLOBAL_LOCK);
            assert oldLock == null : oldLock;
            globalLocks.lock(lockName, competitor)
                .whenComplete((sequence, exception) -> {
                    // The callback may run on another thread, so it retakes this monitor before
                    // touching the maps.
                    synchronized (ServerSessionLocksImpl.this) {
                        if (sequence != null) {
                            // When activation refuses the granted sequence, because the request
                            // was cancelled or a disconnected session would lose the lock at once,
                            // compute has already removed the placeholder. The global lock is then
                            // unlocked and the next waiter is tried.
                            if (!activateWaiter(lockName, competitor, sequence)) {
                                globalLocks.unlock(lockName, sequence);
                                competeForLock(lockName);
                            }
                        } else {
                            LOG.debug(
                                "{} retrying acquistion of session lock {}",
                                competitor,
                                lockName,
                                exception);
                            // A null sequence counts as failure: the placeholder is removed and
                            // competition restarts, which may pick the same session again.
                            locks.remove(lockName);
                            competeForLock(lockName);
                        }
                    }
                });
        }
    }

    /**
     * Returns the first session, in insertion order, that is connected or whose lowest-ordered
     * request scope is not UNLOCK_ON_CONNECTION_LOSS, or null if there is none. For example, a
     * disconnected session whose only request is connection-scoped is passed over for the next
     * session in the map.
     */
    private InternalClient suitableWaiter(String lockName) {
        for (Map.Entry<InternalClient, Map<Long, RequestEntry>> entry:
                requests.getOrDefault(
                    lockName,
                    Collections.emptyMap())
                    .entrySet()) {
            final InternalClient session = entry.getKey();
            if (session.isConnected()
                || minimalScope(entry.getValue().values())
                != Session.SessionLockScope.UNLOCK_ON_CONNECTION_LOSS) {
                // connected, or its lock would survive the connection loss
                return session;
            }
        }
        return null;
    }

    /**
     * Takes the smallest scope by enum declaration order. get() throws on an empty collection, but
     * a session's per-lock map is only created with an entry in it and is removed once it empties.
     */
    private static Session.SessionLockScope minimalScope(
            Collection<RequestEntry> requests) {
        return requests.stream()
            .map(RequestEntry::getScope)
            .min(Comparator.naturalOrder())
            .get();
    }

    /**
     * Runs inside locks.compute. Returning null removes the placeholder and makes the method
     * return false, while returning a pair installs the holder and makes it return true.
     */
    private boolean activateWaiter(
            String lockName,
            InternalClient session,
            Long sequence) {
        return locks.compute(lockName, (k, v) -> {
            assert v == AWAITING_GLOBAL_LOCK : v;

            final Map<InternalClient, Map<Long, RequestEntry>> requestsForLock
                = requests.getOrDefault(
                        lockName,
                        Collections.emptyMap());
            final Map<Long, RequestEntry> entry = requestsForLock.get(session);
            // A missing entry means the session's requests were cancelled or discarded on close
            // while the global acquisition was in flight.
            if (entry == null) {
                return null; // request cancelled whilst we were completing pending lock
            } else {
                final Collection<RequestEntry> requestsToActivate =
                    entry.values();
                final Session.SessionLockScope minimalScope =
                    minimalScope(requestsToActivate);
                if (minimalScope == Session.SessionLockScope.UNLOCK_ON_CONNECTION_LOSS
                    && !session.isConnected()) {
                    return null; // the lock would have just been stolen again
                }

                // All of this session's requests for the name are granted together, so its whole
                // per-session map and its requestsByOwner name are dropped.
                removeFromCollectionValue(requests, lockName, x -> {
                    x.remove(session);
                    return x.isEmpty();
                });
                removeFromRequestByOwner(session, lockName);
                // One acquisition, carrying the global sequence and the minimal scope, serves
                // every request. For example, requests 3 and 7 from one session both complete with
                // the same acquisition.
                final SessionLockAcquisition acquisition =
                    new SessionLockAcquisition(
                            lockName,
                            sequence,
                            minimalScope);
                // Futures complete while the monitor is held, so dependent stages added without an
                // executor run under this lock.
                requestsToActivate.forEach(
                        r -> r.complete(acquisition));
                locksByOwner.computeIfAbsent(session, s -> new ArrayList<>())
                    .add(acquisition);
                return Pair.of(session, acquisition);
            }
        }) != null;
    }

    /**
     * Applies remover to the value for key when the key is present, and removes the key when
     * remover returns true; an absent key does nothing. Cleanup in this class uses it to drop
     * inner collections that have become empty.
     */
    private static <K, V> void removeFromCollectionValue(
            Map<K, V> map,
            K key,
            Predicate<V> remover) {
        map.computeIfPresent(key, (k, v) -> {
            return remover.test(v) ? null : v;
        });
    }

    /**
     * An uncompleted request, that may generate a response if the session lock can be acquired.
     */
    private static final class RequestEntry extends CompletableFuture<SessionLockAcquisition> {
        /**
         * Kept only so that getScope can report the scope the request asked for.
         */
        private final SessionLockRequest request;

        RequestEntry(SessionLockRequest request) {
            this.request = request;
        }

        Session.SessionLockScope getScope() {
            return request.getScope();
        }
    }

    /**
     * Releases the locks of closed sessions, releases locks scoped to the
     * connection when a session disconnects, and retries pending requests when
     * a session connects.
     */
    private final class SessionsListener
            implements ClientSessionsListener {
        /**
         * No action is needed, because this listener changes lock state only on connect,
         * disconnect and close.
         */
        @Override
        public void onSessionCreated(InternalClient session) {
        }

        @Override
        public void onSessionConnected(InternalClient session) {
            synchronized (ServerSessionLocksImpl.this) {
                // Only locks with no holder and no acquisition in flight are retried. A copy is
                // iterated, because a lock granted at once drops its name from the set.
                new ArrayList<>(requestsByOwner.getOrDefault(session, Collections.emptySet()))
                    .forEach(lockName -> {
                        // Names that have a holder or a placeholder are skipped, since competing
                        // for them would break competeForLock's assertion.
                        if (!locks.containsKey(lockName)) {
                            competeForLock(lockName);
                        }
                    });
            }
        }

        /**
         * Releases only the session's connection-scoped locks; locks with any other scope stay
         * with the session.
         */
        @Override
        public void onSessionDisconnected(InternalClient session) {
            synchronized (ServerSessionLocksImpl.this) {
                final List<SessionLockAcquisition> locksForSession =
                    locksByOwner.get(session);
                if (locksForSession != null) {
                    for (Iterator<SessionLockAcquisition> i =
                            locksForSession.iterator(); i.hasNext();) {
                        final SessionLockAcquisition oldLock = i.next();
                        if (oldLock.getScope() == Session.SessionLockScope.UNLOCK_ON_CONNECTION_LOSS) {
                            // The name is freed before completeReleaseLock, because that method
                            // competes for it at once.
                            locks.remove(oldLock.getLockName());
                            completeReleaseLock(session, oldLock);
                            // Removed through the iterator because the list is being walked.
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
         * Releases every lock the session holds, whatever its scope, and discards all of its
         * pending requests.
         */
        @Override
        public void onSessionClosed(
                InternalClient session,
                ClientCloseReason closeReason) {
            synchronized (ServerSessionLocksImpl.this) {
                // The session's list is removed first, so the walk below does not depend on
                // locksByOwner still holding it.
                final List<SessionLockAcquisition> locksForSession =
                    locksByOwner.remove(session);
                if (locksForSession != null) {
                    locksForSession.forEach(v -> {
                        locks.remove(v.getLockName());
                        completeReleaseLock(session, v);
                    });
                }
                // Returning null removes the session's requestsByOwner entry after its names have
                // been used to strip the session from requests. The discarded futures are not
                // completed here.
                requestsByOwner.computeIfPresent(session, (k, lockNames) -> {
                    lockNames.forEach(entry -> {
                        // discard the closed session's pending requests
                        removeFromCollectionValue(requests, entry, lockRequests -> {
                            lockRequests.remove(session);

                            return lockRequests.isEmpty();
                        });
                    });
                    return null; // remove entry
                });
            }
        }
    }
}
