package com.dortaria.diffusion.sessionlocks;

import com.dortaria.diffusion.client.session.impl.SessionLockAcquisition;
import com.dortaria.diffusion.client.session.impl.SessionLockRequest;
import com.dortaria.diffusion.client.session.impl.SessionLockRequestCancellation;
import com.dortaria.diffusion.clients.InternalClient;
import com.dortaria.diffusion.command.receiver.CommandService;

/**
 * Record of session lock activity.
 */
public interface ServerSessionLocks {

    /**
     * @param session the requesting session
     * @param request the details of the request
     * @param callback to send the request outcome
     */
    void acquireLock(
        InternalClient session,
        SessionLockRequest request,
        CommandService.ServiceCallback<SessionLockAcquisition> callback);

    /**
     * @param session the requesting session
     * @param request the details of the request
     */
    void cancelRequest(InternalClient session, SessionLockRequestCancellation request);

    /**
     * @param session the releasing session
     * @param lock the details of the lock
     *
     * @return {@code true} if the lock was released, {@code false} if it was
     * not held by that session
     */
    boolean releaseLock(InternalClient session, SessionLockAcquisition lock);

    /**
     * @return {@code true} if there are no locks or requests recorded in any maps
     */
    boolean isEmpty();

}
