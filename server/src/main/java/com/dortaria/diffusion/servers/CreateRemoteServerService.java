/*
 * Serves requests to create a remote server. It checks the CONTROL_SERVER global permission, then
 * hands the session and server definition to the shared RemoteServerServices and returns that
 * call's completion stage as is. The untyped onRequest required by Service casts its arguments and
 * forwards to the typed overload, so both entry points run the same permission check and
 * delegation.
 */
package com.dortaria.diffusion.servers;

import com.dortaria.diffusion.client.types.GlobalPermission;
import com.dortaria.diffusion.collections.ImmutableEnumSet;
import com.dortaria.diffusion.command.commands.routing.SessionDescription;
import com.dortaria.diffusion.command.receiver.Service;
import com.dortaria.diffusion.server.security.authorisation.annotations.GlobalPermissions;
import com.dortaria.diffusion.server.security.authorisation.enforcement.AccessControl;

import java.util.concurrent.CompletionStage;

/**
 * Creates a remote server.
 * Handles {@link RemoteServerDefinition} requests
 * with {@link CreateRemoteServerResult} response.
 */
public final class CreateRemoteServerService implements Service {
    /** Permissions required to invoke this service. */
    private static final ImmutableEnumSet<GlobalPermission> CONTROL_SERVER_PERMISSIONS =
        ImmutableEnumSet.of(GlobalPermission.CONTROL_SERVER);

    /**
     * Shared remote server operations that do the actual creation; this service adds only the
     * permission check.
     */
    private final RemoteServerServices theRemoteServerServices;

    /**
     * Constructor.
     *
     * @param remoteServerServices implemented remote server control services
     */
    public CreateRemoteServerService(
            RemoteServerServices remoteServerServices) {

        theRemoteServerServices = remoteServerServices;
    }

    @GlobalPermissions(GlobalPermission.CONTROL_SERVER)
    public CompletionStage<CreateRemoteServerResult> onRequest(
            SessionDescription session,
            RemoteServerDefinition remoteServer) {
        // The permission check comes before delegation.
        AccessControl.check(CONTROL_SERVER_PERMISSIONS);

        return theRemoteServerServices.createRemoteServer(session, remoteServer);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }

    @Override
    @GlobalPermissions(GlobalPermission.CONTROL_SERVER)
    public CompletionStage onRequest(Object session, Object request) {
        // The casts throw ClassCastException if the session or request has another type; null
        // arguments pass through the casts unchanged.
        return onRequest(
                (SessionDescription) session,
                (RemoteServerDefinition) request);
    }
}
