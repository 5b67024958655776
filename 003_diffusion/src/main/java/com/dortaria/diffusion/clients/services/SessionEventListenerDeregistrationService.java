package com.dortaria.diffusion.clients.services;

import com.dortaria.diffusion.client.types.GlobalPermission;
import com.dortaria.diffusion.clients.InternalClient;
import com.dortaria.diffusion.clients.properties.listeners.SessionEventServices;
import com.dortaria.diffusion.collections.ImmutableEnumSet;
import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.conversation.ConversationId;
import com.dortaria.diffusion.server.security.authorisation.annotations.GlobalPermissions;
import com.dortaria.diffusion.server.security.authorisation.enforcement.AccessControl;

/**
 * The service that deregisters a session event listener for the caller's
 * client session, subject to permissions, on request.  The command service does
 * no parameter parsing and therefore does not throw any parsing exceptions.
 */
public final class SessionEventListenerDeregistrationService
        implements CommandService {
    /**
     * Shared with the registration service, which adds listeners to the same SessionEventServices
     * that this service removes them from.
     */
    private final SessionEventServices theSessionEventServices;

    /**
     * Permissions checked on entry to the typed request handler.
     */
    private static final ImmutableEnumSet __DIFFUSION_PERMISSIONS_41 =
            ImmutableEnumSet.of(GlobalPermission.VIEW_SESSION,
                    GlobalPermission.REGISTER_HANDLER);

    /**
     * Permissions checked on entry to the untyped request handler.
     */
    private static final ImmutableEnumSet __DIFFUSION_PERMISSIONS_42 =
            ImmutableEnumSet.of(GlobalPermission.VIEW_SESSION,
                    GlobalPermission.REGISTER_HANDLER);

    /**
     * Marks the class as processed by the permission annotations transformer.
     */
    private static final boolean __TRANSFORMED_BY_JAVASSIST_MAVEN_PLUGIN__com_dortaria_diffusion_server_security_annotations_processor_PermissionAnnotationsTransformer = true;

    /**
     * The services object for session events.
     *
     * @param sessionEventServices object
     */
    public SessionEventListenerDeregistrationService(
            SessionEventServices sessionEventServices) {
        theSessionEventServices = sessionEventServices;
    }

    /**
     * @return Class name
     */
    @Override
    public String toString() {
        return getClass().getSimpleName();
    }

    @GlobalPermissions({GlobalPermission.REGISTER_HANDLER, GlobalPermission.VIEW_SESSION})
    public void onRequest(
            InternalClient client,
            ConversationId cid,
            ServiceCallback<Void> cb) {
        AccessControl.check(__DIFFUSION_PERMISSIONS_41);
        // The session id always comes from the calling client, never from the request, so only a
        // listener registered under the caller's own session is addressed.
        theSessionEventServices.deregisterListener(
                client.getSessionId(),
                cid);
        // Responds with no value once deregisterListener returns; this method sends no failure of
        // its own.
        cb.respond(null);
    }

    @Override
    @GlobalPermissions({GlobalPermission.REGISTER_HANDLER, GlobalPermission.VIEW_SESSION})
    public void onRequest(Object client, Object cid, ServiceCallback cb) {
        AccessControl.check(__DIFFUSION_PERMISSIONS_42);
        // The second argument is the conversation id itself, not a request object carrying one.
        onRequest((InternalClient) client, (ConversationId) cid, cb);
    }
}
