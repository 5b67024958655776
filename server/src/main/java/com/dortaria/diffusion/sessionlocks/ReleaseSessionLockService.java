/*
 * Handles a session's release of a lock it acquired. The session and its acquisition are passed to
 * the shared registry, and a completed stage is returned whose Boolean says whether that session
 * owned the lock.
 */
package com.dortaria.diffusion.sessionlocks;

import com.dortaria.diffusion.client.session.impl.SessionLockAcquisition;
import com.dortaria.diffusion.clients.InternalClient;
import com.dortaria.diffusion.command.receiver.Service;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

/**
 * Service for a session releasing a session lock.
 */
public final class ReleaseSessionLockService
        implements Service<SessionLockAcquisition, Boolean,
        InternalClient> {
    private final ServerSessionLocks sessionLocks;

    /**
     * Constructor.
     *
     * @param sessionLocks the session locks registry.
     */
    public ReleaseSessionLockService(ServerSessionLocks sessionLocks) {
        this.sessionLocks = sessionLocks;
    }

    @Override
    public CompletionStage<Boolean> onRequest(
            InternalClient session,
            SessionLockAcquisition request) {
        // Release runs synchronously, so the answer is known before the stage is built; false
        // means the registry found the session was not the owner of that acquisition.
        return CompletableFuture.completedFuture(sessionLocks.releaseLock(session, request));
    }

    @Override
    public String toString() {
        return ReleaseSessionLockService.class.getSimpleName();
    }
}
