/*
 * Answers a list request from callers holding VIEW_SERVER with the remote servers known to
 * RemoteServerServices. The list is filtered by the caller's protocol version. The untyped
 * onRequest casts its arguments and delegates to the typed overload.
 */
package com.dortaria.diffusion.servers;

import com.dortaria.diffusion.client.features.control.RemoteServers;
import com.dortaria.diffusion.client.types.GlobalPermission;
import com.dortaria.diffusion.command.commands.routing.SessionDescription;
import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.comms.connection.ProtocolVersion;
import com.dortaria.diffusion.server.security.authorisation.annotations.GlobalPermissions;

import java.util.ArrayList;
import java.util.List;

/**
 * The service called to retrieve a list of remote servers.
 */
public final class ListRemoteServersService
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
    public ListRemoteServersService(
            RemoteServerServices remoteServerServices) {

        theRemoteServerServices = remoteServerServices;
    }

    @GlobalPermissions(GlobalPermission.VIEW_SERVER)
    public void onRequest(
            SessionDescription session,
            Void request,
            ServiceCallback<ListRemoteServersResult> callback) {

        final List<RemoteServers.RemoteServer> allRemoteServers =
                theRemoteServerServices.getRemoteServers();

        final List<RemoteServers.RemoteServer> remoteServers;

        // Clients on a protocol earlier than version 25 receive only SECONDARY_INITIATOR entries.
        // For example, a list holding one SECONDARY_INITIATOR and two servers of other types
        // reaches such a client with one entry.
        if (session.getProtocolVersion().isEarlierThan(ProtocolVersion.PROTOCOL_25_VERSION)) {
            remoteServers = new ArrayList<>();

            for (RemoteServers.RemoteServer remoteServer : allRemoteServers) {
                if (remoteServer.getType() == RemoteServers.RemoteServer.Type.SECONDARY_INITIATOR) {
                    remoteServers.add(remoteServer);
                }
            }
        } else {
            // Newer clients receive the list exactly as returned by RemoteServerServices,
            // unfiltered and not copied.
            remoteServers = allRemoteServers;
        }

        callback.respond(new ListRemoteServersResult(remoteServers));
    }

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }

    @Override
    @GlobalPermissions(GlobalPermission.VIEW_SERVER)
    public void onRequest(
            Object session,
            Object request,
            ServiceCallback callback) {
        // The request carries no payload, so the Void cast only ever sees null; the session must
        // be a SessionDescription.
        onRequest((SessionDescription) session, (Void) request, callback);
    }
}
