package com.dortaria.diffusion.clients.services;

import com.dortaria.diffusion.client.session.SessionId;
import com.dortaria.diffusion.client.types.GlobalPermission;
import com.dortaria.diffusion.clients.Client;
import com.dortaria.diffusion.clients.manager.ClientSessions;
import com.dortaria.diffusion.clients.services.clustering.GetSessionPropertiesClusteringStrategy;
import com.dortaria.diffusion.collections.ImmutableEnumSet;
import com.dortaria.diffusion.command.commands.control.client.GetSessionPropertiesRequest;
import com.dortaria.diffusion.command.commands.control.client.GetSessionPropertiesResult;
import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.server.security.authorisation.annotations.GlobalPermissions;
import com.dortaria.diffusion.server.security.authorisation.enforcement.AccessControl;

import net.jcip.annotations.Immutable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The service that returns the properties of a client session, subject to
 * permissions, on request.
 */
@Immutable
public final class GetSessionPropertiesService implements CommandService {
    /**
     * Logger.
     */
    private static final Logger LOG =
        LoggerFactory.getLogger(GetSessionPropertiesService.class);

    /**
     * A container for all the currently active client sessions to select the
     * one to get the properties of.
     */
    private final ClientSessions clientSessions;

    /**
     * Used to locate a session if it is not local.
     */
    private final GetSessionPropertiesClusteringStrategy remoteStrategy;

    /**
     * Permissions checked on entry to the typed request handler.
     */
    private static final ImmutableEnumSet __DIFFUSION_PERMISSIONS_39 =
        ImmutableEnumSet.of(GlobalPermission.VIEW_SESSION);

    /**
     * Permissions checked on entry to the untyped request handler.
     */
    private static final ImmutableEnumSet __DIFFUSION_PERMISSIONS_40 =
        ImmutableEnumSet.of(GlobalPermission.VIEW_SESSION);

    /**
     * Marks the class as processed by the permission annotations transformer.
     */
    private static final boolean __TRANSFORMED_BY_JAVASSIST_MAVEN_PLUGIN__com_dortaria_diffusion_server_security_annotations_processor_PermissionAnnotationsTransformer = true;

    /**
     * Constructor.
     * @param clientSessions
     *            The container for all the client sessions that are currently
     *            active
     * @param remoteStrategy
     *            used to locate the given client in the case that
     *            {@link ClientSessions#getClient} does not find it
     */
    public GetSessionPropertiesService(
            ClientSessions clientSessions,
            GetSessionPropertiesClusteringStrategy remoteStrategy) {
        this.clientSessions = clientSessions;
        this.remoteStrategy = remoteStrategy;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }

    /**
     * Responds with the requested properties of the session, looking on a
     * peer if the session is not local.
     */
    @GlobalPermissions(GlobalPermission.VIEW_SESSION)
    public void onRequest(
            final Object controlClient,
            GetSessionPropertiesRequest request,
            ServiceCallback<GetSessionPropertiesResult> callback) {
        // VIEW_SESSION is checked before the lookup, so it guards both the local read and the
        // forward to a peer.
        AccessControl.check(__DIFFUSION_PERMISSIONS_39);

        final SessionId sessionId = request.getSessionId();
        // A null client means the session is not local; the request goes to a peer instead of
        // failing here.
        final Client client = clientSessions.getClient(sessionId);
        if (client != null) {
            LOG.trace("{} - {}", controlClient, sessionId);
            // Only the properties named in getRequiredProperties are read from the session, not
            // its full property set.
            callback.respond(
                GetSessionPropertiesResult.createResult(
                    client.getSessionProperties().getProperties(
                            request.getRequiredProperties())));
        } else {
            LOG.debug(
                "{} - {} : No Session, attempting invocation on peer",
                controlClient,
                sessionId);
            // The peer result is passed straight to the caller; unlike session closing, this
            // service builds no NO_SUCH_SESSION failure of its own.
            remoteStrategy
                .invokeOnPeer(request)
                .thenAccept(callback::respond);
        }
    }

    @Override
    @GlobalPermissions(GlobalPermission.VIEW_SESSION)
    public void onRequest(Object controlClient, Object request, ServiceCallback callback) {
        // The same permission is checked again by the typed handler, so either entry point is
        // covered.
        AccessControl.check(__DIFFUSION_PERMISSIONS_40);
        // The cast throws ClassCastException if the request is not a GetSessionPropertiesRequest.
        onRequest(controlClient, (GetSessionPropertiesRequest) request, callback);
    }
}
