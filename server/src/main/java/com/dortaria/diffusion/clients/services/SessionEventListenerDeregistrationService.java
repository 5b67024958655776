package com.dortaria.diffusion.clients.services;

import com.dortaria.diffusion.client.types.GlobalPermission;
import com.dortaria.diffusion.clients.InternalClient;
import com.dortaria.diffusion.clients.properties.listeners.SessionEventServices;
import com.dortaria.diffusion.collections.ImmutableEnumSet;
import com.dortaria.diffusion.command.receiver.Service;
import com.dortaria.diffusion.conversation.ConversationId;
import com.dortaria.diffusion.server.security.authorisation.annotations.GlobalPermissions;
import com.dortaria.diffusion.server.security.authorisation.enforcement.AccessControl;
import com.dortaria.diffusion.util.concurrent.ConcurrencyUtilities;

import java.util.concurrent.CompletionStage;

/**
 * Services to allow de-registration of Session event subscriptions
 */
public final class SessionEventListenerDeregistrationService implements Service {

    /**
     * The session event related services
     */
    private final SessionEventServices theSessionEventServices;

    /**
     * Permissions checked by the typed request handler.
     */
    private static final ImmutableEnumSet PERMISSIONS =
            ImmutableEnumSet.of(GlobalPermission.VIEW_SESSION, GlobalPermission.REGISTER_HANDLER);

    /**
     * Permissions checked by the untyped request handler.
     */
    private static final ImmutableEnumSet BRIDGE_PERMISSIONS =
            ImmutableEnumSet.of(GlobalPermission.VIEW_SESSION, GlobalPermission.REGISTER_HANDLER);

    /**
     * Marks the class as already processed by the permission annotations
     * transformer.
     */
    private static final boolean __TRANSFORMED_BY_JAVASSIST_MAVEN_PLUGIN__com_dortaria_diffusion_server_security_annotations_processor_PermissionAnnotationsTransformer = true;

    /**
     * Create a SessionEventListenerDeregistrationService
     * @param theSessionEventServices the services with which to deregister
     */
    public SessionEventListenerDeregistrationService(
            final SessionEventServices theSessionEventServices) {
        this.theSessionEventServices = theSessionEventServices;
    }

    /**
     * The typed handler, reached after the untyped entry point's check and its cast to
     * InternalClient and ConversationId.
     */
    @GlobalPermissions({GlobalPermission.REGISTER_HANDLER, GlobalPermission.VIEW_SESSION})
    public CompletionStage<Void> onRequest(
            final InternalClient client,
            final ConversationId from) {
        // Both REGISTER_HANDLER and VIEW_SESSION are required even to remove a listener, matching
        // the registration service.
        AccessControl.check(PERMISSIONS);
        // The listener is identified by the caller's own session id together with the conversation
        // id. The method completes with null once deregisterListener returns, and nothing it finds
        // is reported back.
        theSessionEventServices.deregisterListener(client.getSessionId(), from);
        return ConcurrencyUtilities.nullCompletedFuture();
    }

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }

    /**
     * Untyped entry point, delegating to the typed handler.
     */
    @Override
    @GlobalPermissions({GlobalPermission.REGISTER_HANDLER, GlobalPermission.VIEW_SESSION})
    public CompletionStage onRequest(Object client, Object request) {
        // Both permissions are checked here and again in the typed handler. The client must be an
        // InternalClient and the request a ConversationId, or the cast throws ClassCastException.
        AccessControl.check(BRIDGE_PERMISSIONS);
        return onRequest((InternalClient) client, (ConversationId) request);
    }
}
