/*
 * Answers a query for the details of every lock known to the shared registry. The request carries
 * no data (Void). The caller must hold the VIEW_SERVER global permission, and then the registry's
 * whole map of lock names to details is wrapped in a single result.
 */
package com.dortaria.diffusion.sessionlocks;

import com.dortaria.diffusion.client.types.GlobalPermission;
import com.dortaria.diffusion.collections.ImmutableEnumSet;
import com.dortaria.diffusion.command.commands.routing.SessionDescription;
import com.dortaria.diffusion.command.commands.sessionlocks.GetSessionLocksResult;
import com.dortaria.diffusion.command.receiver.Service;
import com.dortaria.diffusion.server.security.authorisation.annotations.GlobalPermissions;
import com.dortaria.diffusion.server.security.authorisation.enforcement.AccessControl;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

/**
 * Service to obtain the details of all session locks.
 */
public final class GetSessionLocksService implements Service<Void, GetSessionLocksResult, SessionDescription> {
    /**
     * Registry queried for lock details, supplied by the constructor.
     */
    private final ServerSessionLocks theServerSessionLocks;

    /** Permissions required to invoke this service. */
    private static final ImmutableEnumSet<GlobalPermission> VIEW_SERVER_PERMISSIONS =
        ImmutableEnumSet.of(GlobalPermission.VIEW_SERVER);

    /**
     * Constructor.
     *
     * @param serverSessionLocks
     *            the session locks registry.
     */
    public GetSessionLocksService(final ServerSessionLocks serverSessionLocks) {
        this.theServerSessionLocks = serverSessionLocks;
    }

    @GlobalPermissions(GlobalPermission.VIEW_SERVER)
    @Override
    public CompletionStage<GetSessionLocksResult> onRequest(SessionDescription session, Void command) {
        // The annotation declares the permission, and this explicit check applies it at call time
        // before the registry is read.
        AccessControl.check(VIEW_SERVER_PERMISSIONS);
        // The registry's name-to-details map is passed into the result as returned, and the stage
        // is complete before it is handed back.
        return CompletableFuture.completedFuture(
            new GetSessionLocksResult(this.theServerSessionLocks.getAllLockDetails()));
    }

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }
}
