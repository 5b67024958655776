/*
 * Turns queue conflation on or off for one session named in the request, wherever that session
 * lives in the cluster. The typed onRequest looks the session up locally first. If it finds the
 * session, it logs the change, sets conflation and returns a completed future. If not, it forwards
 * the same command to a peer through the clustering strategy and returns that stage. While info
 * logging is enabled, it also logs when the peer reports that the session is unknown. Peers are
 * contacted only for sessions that are not local.
 */
package com.dortaria.diffusion.clients.services;

import com.dortaria.diffusion.client.features.NoSuchSessionException;
import com.dortaria.diffusion.client.session.SessionId;
import com.dortaria.diffusion.client.types.GlobalPermission;
import com.dortaria.diffusion.clients.InternalClient;
import com.dortaria.diffusion.clients.manager.ClientSessions;
import com.dortaria.diffusion.clients.services.clustering.SessionIdClusteringStrategy;
import com.dortaria.diffusion.collections.ImmutableEnumSet;
import com.dortaria.diffusion.command.commands.control.client.SetClientQueueConflationRequest;
import com.dortaria.diffusion.command.receiver.Service;
import com.dortaria.diffusion.command.services.definition.CommonServices;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.server.security.authorisation.annotations.GlobalPermissions;
import com.dortaria.diffusion.server.security.authorisation.enforcement.AccessControl;
import com.dortaria.diffusion.util.concurrent.ConcurrencyUtilities;

import java.util.concurrent.CompletionStage;

import net.jcip.annotations.Immutable;

/**
 * A service for updating conflation on a per-session basis.
 *
 */
@Immutable
public final class SetClientQueueConflationService implements Service {

    /**
     * Logs the local change, and an unknown session when the peer call fails with
     * NoSuchSessionException.
     */
    private static final I18nLogger LOG = I18nLogger.getLogger(SetClientQueueConflationService.class);

    /**
     * Local session lookup that decides between the local and the remote path.
     */
    private final ClientSessions clientSessions;
    /**
     * Forwards the command to a peer when the session is not local.
     */
    private final SessionIdClusteringStrategy remoteStrategy;

    /**
     * Checked by the typed overload; BRIDGE_PERMISSIONS holds the same permission for the untyped
     * one.
     */
    private static final ImmutableEnumSet PERMISSIONS = ImmutableEnumSet.of(GlobalPermission.MODIFY_SESSION);
    private static final ImmutableEnumSet BRIDGE_PERMISSIONS = ImmutableEnumSet.of(GlobalPermission.MODIFY_SESSION);
    // Marks the class as already processed by the permission annotations transformer.
    private static final boolean __TRANSFORMED_BY_JAVASSIST_MAVEN_PLUGIN__com_dortaria_diffusion_server_security_annotations_processor_PermissionAnnotationsTransformer = true;

    /**
     * Constructor.
     *
     * @param clientSessions The registry of local clientSessions.
     * @param remoteStrategy How to propagate the command to peers.
     */
    public SetClientQueueConflationService(
        final ClientSessions clientSessions,
        final SessionIdClusteringStrategy remoteStrategy) {
        this.clientSessions = clientSessions;
        this.remoteStrategy = remoteStrategy;
    }

    @GlobalPermissions(GlobalPermission.MODIFY_SESSION)
    public CompletionStage<Void> onRequest(
            final Object controlClient,
            final SetClientQueueConflationRequest command) {

        AccessControl.check(PERMISSIONS);
        final SessionId sessionId = command.getSessionId();
        // A null client means the session is not on this server, so the request falls through to a
        // peer.
        final InternalClient client = clientSessions.getInternalClient(sessionId);
        final boolean conflates = command.getConflate();
        if (client != null) {
            // The caller, the session id and the new setting are logged before the change is
            // applied.
            LOG.info("CLIENTS_SET_CLIENT_CONFLATION_SERVICE", controlClient, sessionId, conflates);
            client.setConflation(conflates);
            return ConcurrencyUtilities.nullCompletedFuture();
        }

        // Any failure from the peer, including NoSuchSessionException, reaches the caller through
        // this stage.
        final CompletionStage<Void> result = remoteStrategy.invokeOnPeer(CommonServices.SET_CLIENT_CONFLATION, command);

        // The guard avoids attaching a callback when info logging is off.
        if (LOG.isInfoEnabled()) {
            // whenComplete returns a new stage, but the method returns the original result, so
            // this callback only logs and never changes what the caller sees.
            result.whenComplete((r, e) -> {
                if (e instanceof NoSuchSessionException) {
                    LOG.info("CLIENTS_SET_CLIENT_CONFLATION_SERVICE_UNKNOWN", controlClient, sessionId, conflates);
                }
            });
        }

        return result;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }

    @Override
    @GlobalPermissions(GlobalPermission.MODIFY_SESSION)
    public CompletionStage onRequest(Object controlClient, Object command) {
        // Checks BRIDGE_PERMISSIONS, then casts the command; a command of the wrong type throws
        // ClassCastException.
        AccessControl.check(BRIDGE_PERMISSIONS);
        return onRequest(controlClient, (SetClientQueueConflationRequest) command);
    }
}
