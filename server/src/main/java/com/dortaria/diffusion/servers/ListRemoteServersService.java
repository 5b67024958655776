/*
 * Serves requests for the list of registered remote servers, after checking the VIEW_SERVER global
 * permission. It fetches the list from the shared RemoteServerServices, then chooses what to
 * return by the session's protocol version. Sessions at protocol 25 or later get the full list,
 * and earlier ones get only the secondary initiators. The result is wrapped in an already
 * completed future, so the response is built on the calling thread. The untyped onRequest casts
 * its arguments and forwards to the typed overload.
 */
package com.dortaria.diffusion.servers;

import com.dortaria.diffusion.client.features.control.RemoteServers;
import com.dortaria.diffusion.client.types.GlobalPermission;
import com.dortaria.diffusion.collections.ImmutableEnumSet;
import com.dortaria.diffusion.command.commands.routing.SessionDescription;
import com.dortaria.diffusion.command.receiver.Service;
import com.dortaria.diffusion.comms.connection.ProtocolVersion;
import com.dortaria.diffusion.server.security.authorisation.annotations.GlobalPermissions;
import com.dortaria.diffusion.server.security.authorisation.enforcement.AccessControl;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

/**
 * Retrieve remote server list request/service.
 * Handles requests with {@link ListRemoteServersResult} response.
 */
public final class ListRemoteServersService implements Service {
    /** Permissions required to invoke this service. */
    private static final ImmutableEnumSet<GlobalPermission> VIEW_SERVER_PERMISSIONS =
        ImmutableEnumSet.of(GlobalPermission.VIEW_SERVER);

    private final RemoteServerServices theRemoteServerServices;

    /**
     * Constructor.
     *
     * @param remoteServerServices implemented remote server control services
     */
    public ListRemoteServersService(
            RemoteServerServices remoteServerServices) {

        theRemoteServerServices = remoteServerServices;
    }

    @GlobalPermissions(GlobalPermission.VIEW_SERVER)
    public CompletionStage<ListRemoteServersResult> onRequest(
            SessionDescription session,
            Void request) {
        AccessControl.check(VIEW_SERVER_PERMISSIONS);

        // Response
        final List<RemoteServers.RemoteServer> data;
        // Get registered remote servers
        final List<RemoteServers.RemoteServer> remoteServers =
                theRemoteServerServices.getRemoteServers();
        // >= 25
        if (!session.getProtocolVersion()
                .isEarlierThan(ProtocolVersion.PROTOCOL_25_VERSION)) {
            // The registry's list is passed on directly, without a copy.
            data = remoteServers;
        } else { // < 25: show secondary initiators only
            // The filtered servers go into a new list, so the list returned by getRemoteServers is
            // not modified. For example, a registry holding a secondary initiator A and a server B
            // of another type gives an older client just [A].
            data = new ArrayList<>();
            for (RemoteServers.RemoteServer remoteServer : remoteServers) {
                // Enum constants can be compared by identity. A server of any other type is left
                // out for clients older than protocol 25.
                if (remoteServer.getType() ==
                    RemoteServers.RemoteServer.Type.SECONDARY_INITIATOR) {
                    data.add(remoteServer);
                }
            }
        }

        return CompletableFuture.completedFuture(
                new ListRemoteServersResult(data));
    }

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }

    @Override
    @GlobalPermissions(GlobalPermission.VIEW_SERVER)
    public CompletionStage onRequest(Object session, Object request) {
        // The request is typed Void, so the only value that passes the cast is null; any other
        // object throws ClassCastException.
        return onRequest((SessionDescription) session, (Void) request);
    }
}
