/*
 * Handles a session's cancellation of a pending lock request. The cancellation is passed to the
 * shared registry, and the service then replies at once with an empty, already-completed stage.
 */
package com.dortaria.diffusion.sessionlocks;

import com.dortaria.diffusion.client.session.impl.SessionLockRequestCancellation;
import com.dortaria.diffusion.clients.InternalClient;
import com.dortaria.diffusion.command.receiver.Service;
import com.dortaria.diffusion.util.concurrent.ConcurrencyUtilities;

import java.util.concurrent.CompletionStage;

/**
 * Service for a session cancelling an acquiring of a session lock.
 */
public final class CancelAcquireSessionLockService
        implements Service<SessionLockRequestCancellation, Void, InternalClient> {
    private final ServerSessionLocks sessionLocks;

    /**
     * Constructor.
     *
     * @param sessionLocks the session locks registry.
     */
    public CancelAcquireSessionLockService(ServerSessionLocks sessionLocks) {
        this.sessionLocks = sessionLocks;
    }

    @Override
    public CompletionStage<Void> onRequest(
            InternalClient session,
            SessionLockRequestCancellation request) {
        // Cancellation runs synchronously, so the reply below is sent only after the registry has
        // finished handling the request.
        sessionLocks.cancelRequest(session, request);
        // The reply carries no value, and nothing in this method completes the cancelled request's
        // own stage.
        return ConcurrencyUtilities.nullCompletedFuture();
    }

    @Override
    public String toString() {
        return CancelAcquireSessionLockService.class.getSimpleName();
    }
}
