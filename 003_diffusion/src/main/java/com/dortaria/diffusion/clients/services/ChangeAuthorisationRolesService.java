/*
 * Changes the authorisation roles of one session, identified by its id, whether that session is
 * connected here or to a cluster peer. A local lookup is tried first, and a hit changes the roles
 * at once and replies with no value. Only on a miss is the request forwarded through the peer
 * strategy. The peer's boolean result then decides between an empty reply and a NO_SUCH_SESSION
 * failure. The generic onRequest casts the request and delegates to the typed one.
 */
package com.dortaria.diffusion.clients.services;

import com.dortaria.diffusion.client.callbacks.ErrorReason;
import com.dortaria.diffusion.client.session.SessionId;
import com.dortaria.diffusion.client.types.GlobalPermission;
import com.dortaria.diffusion.clients.InternalClient;
import com.dortaria.diffusion.clients.manager.ClientSessions;
import com.dortaria.diffusion.clients.services.clustering.SessionIdClusteringStrategy;
import com.dortaria.diffusion.command.commands.control.client.ChangeAuthorisationRolesRequest;
import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.command.services.definition.CommonServices;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.logs.i18n.I18nUtils;
import com.dortaria.diffusion.server.security.authorisation.annotations.GlobalPermissions;

import net.jcip.annotations.Immutable;

/**
 * Service implementation.
 *
 */
@Immutable
public class ChangeAuthorisationRolesService
    implements CommandService {

    private final ClientSessions clientSessions;
    private final SessionIdClusteringStrategy remoteStrategy;

    /**
     * Constructor.
     *
     * @param clientSessions client sessions
     * @param remoteStrategy remote strategy
     */
    public ChangeAuthorisationRolesService(
        final ClientSessions clientSessions,
        final SessionIdClusteringStrategy remoteStrategy) {

        this.clientSessions = clientSessions;
        this.remoteStrategy = remoteStrategy;
    }

    @GlobalPermissions({GlobalPermission.MODIFY_SESSION, GlobalPermission.VIEW_SESSION})
    public void onRequest(final Object controlClient,
        final ChangeAuthorisationRolesRequest request,
        final ServiceCallback<Void> callback) {

        final SessionId sessionId = request.getSessionId();

        // A non-null client means the session lives on this server, so no peer is asked.
        final InternalClient client = clientSessions.getInternalClient(sessionId);
        if (client != null) {
            // This is a local client

            client.changeRoles(request.getRolesToRemove(), request.getRolesToAdd());
            callback.respond(null);
        }
        else {
            // Check if this is on another cluster node
            remoteStrategy.invokeOnPeer(CommonServices.CHANGE_AUTHORISATION_ROLES, request)
                .thenAccept(result -> {
                    if (result) {
                        callback.respond(null);
                    }
                    else {
                        // A false result means no peer reported the session; the failure text is
                        // built from the calling client and the session id.
                        final I18nLogger.Translation texts =
                            I18nUtils.formatMessage(
                                "CLIENTS_CHANGE_AUTHORISATION_ROLES_SERVICE_UNKNOWN",
                                controlClient,
                                sessionId);

                        callback.fail(ErrorReason.NO_SUCH_SESSION, texts.getText());
                    }
                });
        }
    }

    @Override
    @GlobalPermissions({GlobalPermission.MODIFY_SESSION, GlobalPermission.VIEW_SESSION})
    public void onRequest(final Object controlClient,
        final Object request,
        final ServiceCallback callback) {
        // Throws ClassCastException if the request is not a ChangeAuthorisationRolesRequest.
        onRequest(controlClient, (ChangeAuthorisationRolesRequest) request, callback);
    }
}
