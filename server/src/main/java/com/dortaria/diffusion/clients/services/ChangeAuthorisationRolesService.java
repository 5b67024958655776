/*
 * Changes the roles of one session identified by id. If ClientSessions yields that session here,
 * its roles are updated directly and an already completed future is returned. Otherwise the
 * request is forwarded through the clustering strategy to a peer and the peer's stage is returned.
 * The untyped onRequest checks the permission and casts to the typed request.
 */
package com.dortaria.diffusion.clients.services;

import com.dortaria.diffusion.client.session.SessionId;
import com.dortaria.diffusion.client.types.GlobalPermission;
import com.dortaria.diffusion.clients.InternalClient;
import com.dortaria.diffusion.clients.manager.ClientSessions;
import com.dortaria.diffusion.clients.services.clustering.SessionIdClusteringStrategy;
import com.dortaria.diffusion.collections.ImmutableEnumSet;
import com.dortaria.diffusion.command.commands.control.client.ChangeAuthorisationRolesRequest;
import com.dortaria.diffusion.command.receiver.Service;
import com.dortaria.diffusion.command.services.definition.CommonServices;
import com.dortaria.diffusion.server.security.authorisation.annotations.GlobalPermissions;
import com.dortaria.diffusion.server.security.authorisation.enforcement.AccessControl;
import com.dortaria.diffusion.util.concurrent.ConcurrencyUtilities;

import java.util.concurrent.CompletionStage;

import net.jcip.annotations.Immutable;

/**
 * Change authorisation roles service handler.
 *
 */
@Immutable
public class ChangeAuthorisationRolesService implements Service {

    private final ClientSessions clientSessions;
    private final SessionIdClusteringStrategy remoteStrategy;

    /**
     * Constructor.
     *
     * @param clientSessions the set of sessions registered with the service.
     * @param remoteStrategy The remote strategy.
     */
    public ChangeAuthorisationRolesService(
            ClientSessions clientSessions,
            SessionIdClusteringStrategy remoteStrategy) {

        this.clientSessions = clientSessions;
        this.remoteStrategy = remoteStrategy;
    }

    /**
     * Change authorisation roles based on request.
     * @param controlClient sender handle
     * @param request request received
     * @return A future that will be completed when the roles have been changed.
     */
    @GlobalPermissions (GlobalPermission.MODIFY_SESSION)
    public CompletionStage<Void> onRequest(
            Object controlClient,
            ChangeAuthorisationRolesRequest request) {

        //START_DSL_CHECK
        AccessControl.check(MODIFY_SESSION_PERMISSIONS);
        //END_DSL_CHECK

        SessionId sessionId = request.getSessionId();
        // The null check below treats a session not found here as one to forward to a peer.
        InternalClient session =
                clientSessions.getInternalClient(sessionId);

        if (session != null) {
            // Roles to remove are passed before roles to add, and the returned future is already
            // complete once changeRoles returns.
            session.changeRoles(
                    request.getRolesToRemove(),
                    request.getRolesToAdd());
            return ConcurrencyUtilities.nullCompletedFuture();
        }

        // Reached only when no local session was found; the whole request, with its session id,
        // goes to the peer and the peer's stage becomes the result.
        return remoteStrategy.invokeOnPeer(
                CommonServices.CHANGE_AUTHORISATION_ROLES,
                request);
    }

    @Override
    @GlobalPermissions (GlobalPermission.MODIFY_SESSION)
    public CompletionStage onRequest(Object controlClient, Object request) {
        // The same MODIFY_SESSION permission is checked here and again inside the typed method; a
        // request of another type fails the cast with ClassCastException.
        AccessControl.check(BRIDGE_MODIFY_SESSION_PERMISSIONS);
        return onRequest(
                controlClient,
                (ChangeAuthorisationRolesRequest) request);
    }

    /**
     * Both permission sets hold only MODIFY_SESSION.
     */
    private static final ImmutableEnumSet MODIFY_SESSION_PERMISSIONS =
            ImmutableEnumSet.of(GlobalPermission.MODIFY_SESSION);
    private static final ImmutableEnumSet BRIDGE_MODIFY_SESSION_PERMISSIONS =
            ImmutableEnumSet.of(GlobalPermission.MODIFY_SESSION);
    private static final boolean __TRANSFORMED_BY_JAVASSIST_MAVEN_PLUGIN__com_dortaria_diffusion_server_security_annotations_processor_PermissionAnnotationsTransformer =
            true;
}
