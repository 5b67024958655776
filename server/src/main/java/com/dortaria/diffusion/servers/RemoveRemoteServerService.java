/*
 * Handles a request to remove a remote server by name. It checks that the caller has the
 * CONTROL_SERVER global permission, then hands the session and name to the remote server services
 * and returns their completion stage unchanged.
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
 * Service for removing a remote server.
 */
public final class RemoveRemoteServerService
    implements Service<String, Void, SessionDescription> {

    /**
     * The permission set is built once and reused for every request's access check.
     */
    private static final ImmutableEnumSet CONTROL_SERVER_PERMISSIONS =
        ImmutableEnumSet.of(GlobalPermission.CONTROL_SERVER);

    private final RemoteServerServices theRemoteServerServices;

    /**
     * Constructor.
     *
     * @param remoteServerServices the service for the managing remote servers
     */
    public RemoveRemoteServerService(
        RemoteServerServices remoteServerServices) {
        theRemoteServerServices = remoteServerServices;
    }

    @Override
    @GlobalPermissions(GlobalPermission.CONTROL_SERVER)
    public CompletionStage<Void> onRequest(
        SessionDescription session,
        String name) {
        // The check runs before delegation, so removal is attempted only after AccessControl has
        // accepted the caller.
        AccessControl.check(CONTROL_SERVER_PERMISSIONS);

        return theRemoteServerServices.removeRemoteServer(
            session,
            name);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }
}
