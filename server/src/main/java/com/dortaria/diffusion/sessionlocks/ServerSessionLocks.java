package com.dortaria.diffusion.sessionlocks;

import com.dortaria.diffusion.client.features.control.clients.ClientControl;
import com.dortaria.diffusion.client.session.impl.SessionLockAcquisition;
import com.dortaria.diffusion.client.session.impl.SessionLockRequest;
import com.dortaria.diffusion.client.session.impl.SessionLockRequestCancellation;
import com.dortaria.diffusion.clients.InternalClient;

import java.util.Map;
import java.util.concurrent.CompletionStage;

/**
 * The session lock registry for the server.
 */
public interface ServerSessionLocks {
    /**
     * Acquire a lock for a session.
     *
     * @param client the session.
     * @param request the acquisition request.
     * @return a future that completes when the lock is acquired
     */
    CompletionStage<SessionLockAcquisition> acquireLock(
            InternalClient client,
            SessionLockRequest request);

    /**
     * Cancel a request for a session.
     *
     * @param session the session.
     * @param request the cancellation request.
     */
    void cancelRequest(
            InternalClient session,
            SessionLockRequestCancellation request);

    /**
     * Release a lock for a session.
     *
     * @param client the session.
     * @param request the acquisition to release.
     * @return {@code true} if the session owned the lock.
     */
    boolean releaseLock(InternalClient client, SessionLockAcquisition request);

    /**
     * @return {@code true} if this {@linkplain ServerSessionLocks} contains no
     * data.
     */
    boolean isEmpty();

    /**
     * @param lockName the lock name.
     * @return the details of the specified lock.
     */
    ClientControl.SessionLockDetails getLockDetails(String lockName);

    /**
     * @return a map of lock names to details of all locks.
     */
    Map<String, ClientControl.SessionLockDetails> getAllLockDetails();
}
