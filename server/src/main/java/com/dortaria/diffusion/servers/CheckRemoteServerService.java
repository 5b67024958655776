/*
 * Answers a check on one remote server link: the permission needed depends on whether the request
 * asks for a retry, and once access is checked the request goes to the remote server services,
 * whose completion stage is returned. The untyped entry point checks the same permissions, casts
 * its arguments and hands off to the typed one.
 */
package com.dortaria.diffusion.servers;

import com.dortaria.diffusion.client.features.control.RemoteServers;
import com.dortaria.diffusion.client.types.GlobalPermission;
import com.dortaria.diffusion.collections.ImmutableEnumSet;
import com.dortaria.diffusion.command.receiver.Service;
import com.dortaria.diffusion.server.security.authorisation.model.AuthenticatedPrincipal;
import com.dortaria.diffusion.server.security.authorisation.annotations.GlobalPermissions;
import com.dortaria.diffusion.server.security.authorisation.enforcement.AccessControl;

import java.util.concurrent.CompletionStage;

/**
 * Service to check that a specific remote server link is connected.
 *
 */
public final class CheckRemoteServerService implements Service {

    /**
     * A check without retry only needs permission to view the server.
     */
    private static final ImmutableEnumSet<GlobalPermission> NO_RETRY_PERMISSIONS =
        ImmutableEnumSet.of(GlobalPermission.VIEW_SERVER);
    /**
     * A retrying check needs permission to control the server.
     */
    private static final ImmutableEnumSet<GlobalPermission> RETRY_PERMISSIONS =
        ImmutableEnumSet.of(GlobalPermission.CONTROL_SERVER);
    private final RemoteServerServices theRemoteServerServices;

    /**
     * Constructor.
     *
     * @param remoteServerServices the remote server services
     */
    public CheckRemoteServerService(RemoteServerServices remoteServerServices) {
        theRemoteServerServices = remoteServerServices;
    }

    @GlobalPermissions(expression = "requiredPermissions($2)")
    public CompletionStage<RemoteServers.CheckRemoteServerResult> onRequest(
        AuthenticatedPrincipal session,
        CheckRemoteServerRequest request) {
        // Enforce the permissions required by the request
        AccessControl.check(requiredPermissions(request));

        // The stage comes straight from the services, so its completion and any failure are
        // theirs.
        return theRemoteServerServices.checkRemoteServer(request);
    }

    /**
     * Casts the request, so any other type throws ClassCastException; for example retry() true
     * yields CONTROL_SERVER, false yields VIEW_SERVER.
     */
    private static ImmutableEnumSet<GlobalPermission> requiredPermissions(Object request) {
        CheckRemoteServerRequest checkRequest = (CheckRemoteServerRequest) request;
        return checkRequest.retry() ? RETRY_PERMISSIONS : NO_RETRY_PERMISSIONS;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }

    @Override
    @GlobalPermissions(expression = "requiredPermissions($2)")
    public CompletionStage onRequest(Object principal, Object request) {
        // The typed overload called next runs this same permission check again before delegating.
        AccessControl.check(requiredPermissions(request));
        return onRequest((AuthenticatedPrincipal) principal, (CheckRemoteServerRequest) request);
    }

}
