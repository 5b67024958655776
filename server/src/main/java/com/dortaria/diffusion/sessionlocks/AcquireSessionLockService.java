/*
 * Handles a session's request to acquire a named lock. It passes the requesting session and the
 * request straight to the shared registry and returns the registry's stage. That stage completes
 * once the lock is granted.
 */
package com.dortaria.diffusion.sessionlocks;

import com.dortaria.diffusion.client.session.impl.SessionLockAcquisition;
import com.dortaria.diffusion.client.session.impl.SessionLockRequest;
import com.dortaria.diffusion.clients.InternalClient;
import com.dortaria.diffusion.command.receiver.Service;

import java.util.concurrent.CompletionStage;

/**
 * Service for a session acquiring a session lock.
 */
public final class AcquireSessionLockService
        implements Service<SessionLockRequest,
        SessionLockAcquisition, InternalClient> {
    private final ServerSessionLocks sessionLocks;

    /**
     * Constructor.
     *
     * @param sessionLocks the session locks registry.
     */
    public AcquireSessionLockService(ServerSessionLocks sessionLocks) {
        this.sessionLocks = sessionLocks;
    }

    @Override
    public CompletionStage<SessionLockAcquisition> onRequest(
            InternalClient session,
            SessionLockRequest request) {
        // The stage is returned without waiting, so the reply is sent only when the registry
        // completes it, which may be after other sessions release the lock.
        return sessionLocks.acquireLock(session, request);
    }

    @Override
    public String toString() {
        return AcquireSessionLockService.class.getSimpleName();
    }
}
