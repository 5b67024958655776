package com.dortaria.diffusion.clients.services;

import com.dortaria.diffusion.client.session.SessionId;
import com.dortaria.diffusion.client.types.GlobalPermission;
import com.dortaria.diffusion.clients.Client;
import com.dortaria.diffusion.clients.manager.ClientSessions;
import com.dortaria.diffusion.clients.services.clustering.GetSessionPropertiesClusteringStrategy;
import com.dortaria.diffusion.collections.ImmutableEnumSet;
import com.dortaria.diffusion.command.commands.control.client.GetSessionPropertiesRequest;
import com.dortaria.diffusion.command.commands.control.client.GetSessionPropertiesResult;
import com.dortaria.diffusion.command.receiver.Service;
import com.dortaria.diffusion.server.security.authorisation.annotations.GlobalPermissions;
import com.dortaria.diffusion.server.security.authorisation.enforcement.AccessControl;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

import net.jcip.annotations.Immutable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A service allowing a control-client to query the properties for an existing
 * client session.
 */
@Immutable
public final class GetSessionPropertiesService implements Service {

    /** The logging instance. */
    private static final Logger LOG =
            LoggerFactory.getLogger(GetSessionPropertiesService.class);

    /**
     * A reference to all client sessions.
     */
    private final ClientSessions clientSessions;

    /**
     * A reference to the remote strategy.
     */
    private final GetSessionPropertiesClusteringStrategy remoteStrategy;

    /**
     * Permissions checked by the typed request handler.
     */
    private static final ImmutableEnumSet PERMISSIONS =
            ImmutableEnumSet.of(GlobalPermission.VIEW_SESSION);

    /**
     * Permissions checked by the untyped request handler.
     */
    private static final ImmutableEnumSet BRIDGE_PERMISSIONS =
            ImmutableEnumSet.of(GlobalPermission.VIEW_SESSION);

    /**
     * Marks the class as already processed by the permission annotations
     * transformer.
     */
    private static final boolean __TRANSFORMED_BY_JAVASSIST_MAVEN_PLUGIN__com_dortaria_diffusion_server_security_annotations_processor_PermissionAnnotationsTransformer = true;

    /**
     * Creates a new {@link GetSessionPropertiesService}.
     *
     * @param clientSessions
     *            a reference to the client sessions.
     * @param remoteStrategy
     *            a reference to the remote strategy.
     */
    public GetSessionPropertiesService(
            final ClientSessions clientSessions,
            final GetSessionPropertiesClusteringStrategy remoteStrategy) {
        this.clientSessions = clientSessions;
        this.remoteStrategy = remoteStrategy;
    }

    @GlobalPermissions(GlobalPermission.VIEW_SESSION)
    public CompletionStage<GetSessionPropertiesResult> onRequest(
            final Object controlClient,
            final GetSessionPropertiesRequest request) {
        // Checked before the lookup, so VIEW_SESSION is enforced whether the session is local or
        // on a peer.
        AccessControl.check(PERMISSIONS);

        final SessionId sessionId = request.getSessionId();
        // A null result means this server does not hold the session, and the request falls through
        // to a peer.
        final Client client = clientSessions.getClient(sessionId);

        if (client != null) {
            LOG.trace("{} - {}", controlClient, sessionId);

            // Only the properties named by getRequiredProperties are read from the local session.
            // The result is complete when returned.
            return CompletableFuture.completedFuture(
                    GetSessionPropertiesResult.createResult(
                            client.getSessionProperties().getProperties(
                                    request.getRequiredProperties())));
        }

        // A local miss is logged only at debug. Whether the session exists anywhere is left to the
        // peer invocation.
        LOG.debug("{} - {} : No Session, attempting invocation on peer",
                controlClient,
                sessionId);

        // The peer's stage is returned unchanged, so any failure it reports reaches the caller as
        // is.
        return remoteStrategy.invokeOnPeer(request);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }

    /**
     * Untyped entry point, delegating to the typed handler.
     */
    @Override
    @GlobalPermissions(GlobalPermission.VIEW_SESSION)
    public CompletionStage onRequest(Object client, Object request) {
        // VIEW_SESSION is checked here and again in the typed handler. Any other request type
        // fails the cast with ClassCastException.
        AccessControl.check(BRIDGE_PERMISSIONS);
        return onRequest(client, (GetSessionPropertiesRequest) request);
    }
}
