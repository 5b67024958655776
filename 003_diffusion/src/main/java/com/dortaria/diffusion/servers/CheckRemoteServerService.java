/*
 * Handles a check-remote-server request from callers holding CONTROL_SERVER. The request is the
 * server name, which is passed to RemoteServerServices, and the callback is bound to the returned
 * result. The untyped onRequest casts its arguments and delegates to the typed overload.
 */
package com.dortaria.diffusion.servers;

import com.dortaria.diffusion.client.features.control.RemoteServers;
import com.dortaria.diffusion.client.types.GlobalPermission;
import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.server.security.authorisation.annotations.GlobalPermissions;
import com.dortaria.diffusion.server.security.authorisation.model.AuthenticatedPrincipal;

/**
 * The service called to check a remote server.
 */
public final class CheckRemoteServerService
        implements CommandService {

    /**
     * The {@link RemoteServerServices} surrogate.
     */
    private final RemoteServerServices theRemoteServerServices;

    /**
     * Constructor.
     *
     * @param remoteServerServices The {@link RemoteServerServices}
     *         surrogate.
     */
    public CheckRemoteServerService(
            RemoteServerServices remoteServerServices) {

        theRemoteServerServices = remoteServerServices;
    }

    @GlobalPermissions(GlobalPermission.CONTROL_SERVER)
    public void onRequest(
            AuthenticatedPrincipal session,
            String serverName,
            ServiceCallback<RemoteServers.CheckRemoteServerResult> callback) {
        // The callback is bound to the result of checkRemoteServer rather than answered directly
        // here.
        callback.bind(
                theRemoteServerServices.checkRemoteServer(
                        serverName));
    }

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }

    @Override
    @GlobalPermissions(GlobalPermission.CONTROL_SERVER)
    public void onRequest(
            Object session,
            Object request,
            ServiceCallback callback) {
        // The request must be the server name as a String, and the session an
        // AuthenticatedPrincipal; any other type fails with ClassCastException.
        onRequest((AuthenticatedPrincipal) session, (String) request, callback);
    }
}
