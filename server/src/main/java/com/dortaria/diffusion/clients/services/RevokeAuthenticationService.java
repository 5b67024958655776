package com.dortaria.diffusion.clients.services;

import com.dortaria.diffusion.client.features.NoSuchSessionException;
import com.dortaria.diffusion.client.session.SessionId;
import com.dortaria.diffusion.client.types.GlobalPermission;
import com.dortaria.diffusion.clients.Client;
import com.dortaria.diffusion.clients.ClientCloseReason;
import com.dortaria.diffusion.clients.manager.ClientSessions;
import com.dortaria.diffusion.clients.services.clustering.SessionIdClusteringStrategy;
import com.dortaria.diffusion.collections.ImmutableEnumSet;
import com.dortaria.diffusion.command.commands.security.RevokeAuthenticationRequest;
import com.dortaria.diffusion.command.receiver.Service;
import com.dortaria.diffusion.command.services.definition.CommonServices;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.server.security.authorisation.annotations.GlobalPermissions;
import com.dortaria.diffusion.server.security.authorisation.enforcement.AccessControl;
import com.dortaria.diffusion.util.concurrent.ConcurrencyUtilities;

import java.util.concurrent.CompletionStage;

import net.jcip.annotations.Immutable;

/**
 * Service allowing a control-client to revoke the authentication of a client
 * session, closing it. The caller needs both
 * {@link GlobalPermission#MODIFY_SESSION} and
 * {@link GlobalPermission#AUTHENTICATE} permissions.
 */
@Immutable
public final class RevokeAuthenticationService implements Service {

    private static final I18nLogger LOG = I18nLogger.getLogger(RevokeAuthenticationService.class);

    /*
     * The client session manager.
     */
    private final ClientSessions theClientSessions;

    /**
     * A reference to the remote strategy.
     */
    private final SessionIdClusteringStrategy theRemoteStrategy;

    /**
     * Permissions checked by the typed request handler.
     */
    private static final ImmutableEnumSet PERMISSIONS =
            ImmutableEnumSet.of(GlobalPermission.AUTHENTICATE, GlobalPermission.MODIFY_SESSION);

    /**
     * Permissions checked by the untyped request handler.
     */
    private static final ImmutableEnumSet BRIDGE_PERMISSIONS =
            ImmutableEnumSet.of(GlobalPermission.AUTHENTICATE, GlobalPermission.MODIFY_SESSION);

    /**
     * Marks the class as already processed by the permission annotations
     * transformer.
     */
    private static final boolean __TRANSFORMED_BY_JAVASSIST_MAVEN_PLUGIN__com_dortaria_diffusion_server_security_annotations_processor_PermissionAnnotationsTransformer = true;

    /**
     * Creates a new {@link RevokeAuthenticationService}.
     *
     * @param clientSessions
     *            a reference to the client sessions.
     * @param remoteStrategy
     *            a reference to the remote strategy.
     */
    public RevokeAuthenticationService(
            final ClientSessions clientSessions,
            final SessionIdClusteringStrategy remoteStrategy) {
        this.theClientSessions = clientSessions;
        this.theRemoteStrategy = remoteStrategy;
    }

    @GlobalPermissions({GlobalPermission.MODIFY_SESSION, GlobalPermission.AUTHENTICATE})
    public CompletionStage<Void> onRequest(
            final Object controlClient,
            final RevokeAuthenticationRequest request) {
        // Both AUTHENTICATE and MODIFY_SESSION are required, and both are checked before the
        // session lookup, so a session is never revoked locally or forwarded without them.
        AccessControl.check(PERMISSIONS);
        final SessionId sessionId = request.getSessionId();
        // A null result means this server does not hold the session, and the revoke is forwarded
        // to a peer.
        final Client client = theClientSessions.getClient(sessionId);

        if (client != null) {
            LOG.info("CLIENTS_REVOKE_CLIENT_SERVICE", controlClient, sessionId);
            // Using REVOKED rather than CLOSED_BY_CONTROLLER is the only difference from a plain
            // controller close on the local path. The returned stage is already complete.
            client.close(ClientCloseReason.REVOKED, null);

            return ConcurrencyUtilities.nullCompletedFuture();
        }

        // Forwarded under REVOKE_AUTHENTICATION rather than CLOSE_CLIENT, so the peer is asked for
        // the revoke service. The stage is returned unchanged, including NoSuchSessionException.
        final CompletionStage<Void> result = theRemoteStrategy.invokeOnPeer(CommonServices.REVOKE_AUTHENTICATION, request);
        if (LOG.isInfoEnabled()) {
            // The callback only logs an unknown session. Its stage is discarded, and it is
            // attached only when info logging is on.
            result.whenComplete((r, e) -> {
                if (e instanceof NoSuchSessionException) {
                    LOG.info("CLIENTS_REVOKE_CLIENT_UNKNOWN", controlClient, sessionId);
                }
            });
        }

        return result;
    }


    @Override
    public String toString() {
        return getClass().getSimpleName();
    }

    /**
     * Untyped entry point, delegating to the typed handler.
     */
    @Override
    @GlobalPermissions({GlobalPermission.MODIFY_SESSION, GlobalPermission.AUTHENTICATE})
    public CompletionStage onRequest(Object client, Object request) {
        // Both permissions are checked here and again in the typed handler. Any request other than
        // a RevokeAuthenticationRequest fails the cast with ClassCastException.
        AccessControl.check(BRIDGE_PERMISSIONS);
        return onRequest(client, (RevokeAuthenticationRequest) request);
    }
}
