package com.dortaria.diffusion.clients.services;

import com.dortaria.diffusion.client.features.NoSuchSessionException;
import com.dortaria.diffusion.client.session.SessionId;
import com.dortaria.diffusion.client.types.GlobalPermission;
import com.dortaria.diffusion.clients.Client;
import com.dortaria.diffusion.clients.ClientCloseReason;
import com.dortaria.diffusion.clients.manager.ClientSessions;
import com.dortaria.diffusion.clients.services.clustering.SessionIdClusteringStrategy;
import com.dortaria.diffusion.collections.ImmutableEnumSet;
import com.dortaria.diffusion.command.commands.control.client.CloseClientRequest;
import com.dortaria.diffusion.command.receiver.Service;
import com.dortaria.diffusion.command.services.definition.CommonServices;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.server.security.authorisation.annotations.GlobalPermissions;
import com.dortaria.diffusion.server.security.authorisation.enforcement.AccessControl;
import com.dortaria.diffusion.util.concurrent.ConcurrencyUtilities;

import java.util.concurrent.CompletionStage;

import net.jcip.annotations.Immutable;

/**
 * A service allowing a control-client to close a client using a specified
 * {@link SessionId}.
 */
@Immutable
public final class CloseClientService implements Service {

    private static final I18nLogger LOG =
            I18nLogger.getLogger(CloseClientService.class);

    /**
     * A reference to all client sessions.
     */
    private final ClientSessions clientSessions;

    /**
     * A reference to the remote strategy.
     */
    private final SessionIdClusteringStrategy remoteStrategy;

    /**
     * Permissions checked by the typed request handler.
     */
    private static final ImmutableEnumSet PERMISSIONS =
            ImmutableEnumSet.of(GlobalPermission.MODIFY_SESSION);

    /**
     * Permissions checked by the untyped request handler.
     */
    private static final ImmutableEnumSet BRIDGE_PERMISSIONS =
            ImmutableEnumSet.of(GlobalPermission.MODIFY_SESSION);

    /**
     * Marks the class as already processed by the permission annotations
     * transformer.
     */
    private static final boolean __TRANSFORMED_BY_JAVASSIST_MAVEN_PLUGIN__com_dortaria_diffusion_server_security_annotations_processor_PermissionAnnotationsTransformer = true;

    /**
     * Creates a new {@link CloseClientService}.
     *
     * @param clientSessions
     *            a reference to the client sessions.
     * @param remoteStrategy
     *            a reference to the remote strategy.
     */
    public CloseClientService(
            final ClientSessions clientSessions,
            final SessionIdClusteringStrategy remoteStrategy) {
        this.clientSessions = clientSessions;
        this.remoteStrategy = remoteStrategy;
    }

    @GlobalPermissions(GlobalPermission.MODIFY_SESSION)
    public CompletionStage<Void> onRequest(
            final Object controlClient,
            final CloseClientRequest command) {
        // Checked before the session lookup, so MODIFY_SESSION is enforced whether the session is
        // held here or on a peer.
        AccessControl.check(PERMISSIONS);

        final SessionId sessionId = command.getSessionId();
        // A null result means this server does not hold the session, and the request is forwarded
        // to a peer rather than failed here.
        final Client client = clientSessions.getClient(sessionId);

        if (client != null) {
            LOG.info("CLIENTS_CLOSE_CLIENT_SERVICE", controlClient, sessionId);
            // The local close yields an already-completed stage that carries no value. The close
            // reason tells the target that a controller closed it.
            client.close(ClientCloseReason.CLOSED_BY_CONTROLLER, null);

            return ConcurrencyUtilities.nullCompletedFuture();
        }

        // The peer's stage is returned unchanged, so a NoSuchSessionException from the peer
        // reaches the caller as a failure.
        final CompletionStage<Void> result = remoteStrategy.invokeOnPeer(CommonServices.CLOSE_CLIENT, command);
        // The logging callback is attached only when info logging is on. Otherwise no extra stage
        // is created.
        if (LOG.isInfoEnabled()) {
            // whenComplete only observes the outcome. Its stage is discarded, and the caller still
            // gets the original result.
            result.whenComplete((r, e) -> {
                if (e instanceof NoSuchSessionException) {
                    LOG.info("CLIENTS_CLOSE_CLIENT_SERVICE_UNKNOWN", controlClient, sessionId);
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
    @GlobalPermissions(GlobalPermission.MODIFY_SESSION)
    public CompletionStage onRequest(Object client, Object request) {
        // This path checks MODIFY_SESSION here and again in the typed handler. A request that is
        // not a CloseClientRequest fails the cast with ClassCastException.
        AccessControl.check(BRIDGE_PERMISSIONS);
        return onRequest(client, (CloseClientRequest) request);
    }
}
