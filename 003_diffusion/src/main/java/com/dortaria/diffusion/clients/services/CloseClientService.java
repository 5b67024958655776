package com.dortaria.diffusion.clients.services;

import com.dortaria.diffusion.client.callbacks.ErrorReason;
import com.dortaria.diffusion.client.session.SessionId;
import com.dortaria.diffusion.client.types.GlobalPermission;
import com.dortaria.diffusion.clients.Client;
import com.dortaria.diffusion.clients.ClientCloseReason;
import com.dortaria.diffusion.clients.manager.ClientSessions;
import com.dortaria.diffusion.clients.services.clustering.SessionIdClusteringStrategy;
import com.dortaria.diffusion.collections.ImmutableEnumSet;
import com.dortaria.diffusion.command.commands.control.client.CloseClientRequest;
import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.command.services.definition.CommonServices;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.logs.i18n.I18nUtils;
import com.dortaria.diffusion.server.security.authorisation.annotations.GlobalPermissions;
import com.dortaria.diffusion.server.security.authorisation.enforcement.AccessControl;

import net.jcip.annotations.Immutable;

/**
 * The service that closes a client session, subject to permissions, on request.
 */
@Immutable
public final class CloseClientService implements CommandService {
    /**
     * i18n enabled logger.
     */
    private static final I18nLogger LOG =
            I18nLogger.getLogger(CloseClientService.class);

    /**
     * The local client sessions, for mapping a session request to a client.
     */
    private final ClientSessions clientSessions;

    /**
     * Used to locate a client if it is not local.
     */
    private final SessionIdClusteringStrategy remoteStrategy;

    /**
     * Permissions checked on entry to the typed request handler.
     */
    private static final ImmutableEnumSet __DIFFUSION_PERMISSIONS_13 =
            ImmutableEnumSet.of(GlobalPermission.MODIFY_SESSION);

    /**
     * Permissions checked on entry to the untyped request handler.
     */
    private static final ImmutableEnumSet __DIFFUSION_PERMISSIONS_14 =
            ImmutableEnumSet.of(GlobalPermission.MODIFY_SESSION);

    /**
     * Marks the class as processed by the permission annotations transformer.
     */
    private static final boolean __TRANSFORMED_BY_JAVASSIST_MAVEN_PLUGIN__com_dortaria_diffusion_server_security_annotations_processor_PermissionAnnotationsTransformer = true;

    /**
     * Constructor.
     *
     * @param clientSessions the local client sessions
     * @param remoteStrategy used to locate the given client in the case that
     * {@link ClientSessions#getClient} does not find it
     */
    public CloseClientService(
            ClientSessions clientSessions,
            SessionIdClusteringStrategy remoteStrategy) {
        this.clientSessions = clientSessions;
        this.remoteStrategy = remoteStrategy;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }

    /**
     * Closes the requested session locally, or on a peer if it is not local.
     */
    @GlobalPermissions(GlobalPermission.MODIFY_SESSION)
    public void onRequest(
            final Object controlClient,
            CloseClientRequest command,
            ServiceCallback<Void> callback) {
        // The permission check comes before the session lookup, so it guards both the local close
        // and the call to a peer.
        AccessControl.check(__DIFFUSION_PERMISSIONS_13);
        final SessionId sessionId = command.getSessionId();
        // A null client means the session is not held by this server; it may still exist on a
        // cluster peer, so the request is forwarded rather than failed here.
        final Client client = clientSessions.getClient(sessionId);
        if (client != null) {
            LOG.info("CLIENTS_CLOSE_CLIENT_SERVICE", controlClient, sessionId);
            // The caller is answered only after close returns, so a success response always
            // follows the local close call.
            client.close(ClientCloseReason.CLOSED_BY_CONTROLLER, null);
            callback.respond(null);
        } else {
            remoteStrategy
                    .invokeOnPeer(CommonServices.CLOSE_CLIENT, command)
                    .thenAccept(r -> {
                        // r is the peer outcome: true responds with success, false is reported to
                        // the caller as NO_SUCH_SESSION.
                        if (r) {
                            callback.respond(null);
                        } else {
                            // The same translation is both logged and sent as the failure text, so
                            // the log entry and the caller's error message always match.
                            I18nLogger.Translation translation = I18nUtils.formatMessage(
                                    "CLIENTS_CLOSE_CLIENT_SERVICE_UNKNOWN",
                                    controlClient,
                                    sessionId);
                            LOG.info(translation);
                            callback.fail(
                                    ErrorReason.NO_SUCH_SESSION,
                                    translation.getText());
                        }
                    });
        }
    }

    @Override
    @GlobalPermissions(GlobalPermission.MODIFY_SESSION)
    public void onRequest(Object controlClient, Object request, ServiceCallback callback) {
        // The untyped entry checks MODIFY_SESSION and then the typed handler checks it again, so a
        // call through either entry is checked.
        AccessControl.check(__DIFFUSION_PERMISSIONS_14);
        // The cast throws ClassCastException if the request is not a CloseClientRequest.
        onRequest(controlClient, (CloseClientRequest) request, callback);
    }
}
