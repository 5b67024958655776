/*
 * Answers a query for the details of one named lock, where the command is the lock name. The
 * caller must hold the VIEW_SERVER global permission. The name is then looked up in the shared
 * registry, and either the details are wrapped in a result or the shared NONE result is returned
 * when the registry has none.
 */
package com.dortaria.diffusion.sessionlocks;

import com.dortaria.diffusion.client.features.control.clients.ClientControl;
import com.dortaria.diffusion.client.types.GlobalPermission;
import com.dortaria.diffusion.collections.ImmutableEnumSet;
import com.dortaria.diffusion.command.commands.routing.SessionDescription;
import com.dortaria.diffusion.command.commands.sessionlocks.GetSessionLockResult;
import com.dortaria.diffusion.command.receiver.Service;
import com.dortaria.diffusion.server.security.authorisation.annotations.GlobalPermissions;
import com.dortaria.diffusion.server.security.authorisation.enforcement.AccessControl;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

/**
 * Service to obtain the details of a session lock.
 */
public final class GetSessionLockService implements Service<String, GetSessionLockResult, SessionDescription> {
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
    public GetSessionLockService(final ServerSessionLocks serverSessionLocks) {
        this.theServerSessionLocks = serverSessionLocks;
    }

    @GlobalPermissions(GlobalPermission.VIEW_SERVER)
    @Override
    public CompletionStage<GetSessionLockResult> onRequest(SessionDescription session, String command) {
        // The annotation declares the permission, and this explicit check applies it at call time
        // before any lookup is made.
        AccessControl.check(VIEW_SERVER_PERMISSIONS);
        final ClientControl.SessionLockDetails details = this.theServerSessionLocks.getLockDetails(command);
        // A null lookup means no such lock and maps to GetSessionLockResult.NONE rather than a
        // null result. Either way the stage is already complete when returned.
        return CompletableFuture.completedFuture(
            details != null ? new GetSessionLockResult(details) : GetSessionLockResult.NONE);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }
}
