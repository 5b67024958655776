package com.dortaria.diffusion.clients.services;

import com.dortaria.diffusion.client.types.GlobalPermission;
import com.dortaria.diffusion.clients.InternalClient;
import com.dortaria.diffusion.clients.properties.listeners.SessionEventSender;
import com.dortaria.diffusion.clients.properties.listeners.SessionPropertiesListenerRegistry;
import com.dortaria.diffusion.collections.ImmutableEnumSet;
import com.dortaria.diffusion.command.commands.control.client.SessionPropertiesListenerRegistrationRequest;
import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.command.sender.OneWayServiceLocator;
import com.dortaria.diffusion.conversation.ConversationId;
import com.dortaria.diffusion.server.security.authorisation.annotations.GlobalPermissions;
import com.dortaria.diffusion.server.security.authorisation.enforcement.AccessControl;
import com.dortaria.diffusion.session.impl.InternalSessionId;

import java.util.Set;

/**
 * The service that registers a session properties listener for the caller's
 * client session, subject to permissions, on request.  The command service does
 * no parameter parsing and therefore does not throw any parsing exceptions.
 *
 */
public final class SessionPropertiesListenerRegistrationService
        implements CommandService {
    private final SessionPropertiesListenerRegistry registry;
    private final SessionEventSender.Factory senderFactory;
    private final OneWayServiceLocator serviceLocator;

    /**
     * Permissions checked on entry to the typed request handler.
     */
    private static final ImmutableEnumSet __DIFFUSION_PERMISSIONS_25 =
            ImmutableEnumSet.of(GlobalPermission.VIEW_SESSION,
                    GlobalPermission.REGISTER_HANDLER);

    /**
     * Permissions checked on entry to the untyped request handler.
     */
    private static final ImmutableEnumSet __DIFFUSION_PERMISSIONS_26 =
            ImmutableEnumSet.of(GlobalPermission.VIEW_SESSION,
                    GlobalPermission.REGISTER_HANDLER);

    /**
     * Marks the class as processed by the permission annotations transformer.
     */
    private static final boolean __TRANSFORMED_BY_JAVASSIST_MAVEN_PLUGIN__com_dortaria_diffusion_server_security_annotations_processor_PermissionAnnotationsTransformer = true;

    /**
     * The services object for session events.
     *
     * @param registry object for current session properties listeners
     * @param senderFactory a factory for creating a session event sender
     * @param serviceLocator a way for the listener to send updates
     */
    public SessionPropertiesListenerRegistrationService(
            SessionPropertiesListenerRegistry registry,
            SessionEventSender.Factory senderFactory,
            OneWayServiceLocator serviceLocator) {
        this.registry = registry;
        this.senderFactory = senderFactory;
        this.serviceLocator = serviceLocator;
    }

    /**
     * @return Class name
     */
    @Override
    public String toString() {
        return getClass().getSimpleName();
    }

    /**
     * Register or update the requested properties for this client, or
     * deregister the client if no properties are requested.
     */
    @GlobalPermissions({GlobalPermission.REGISTER_HANDLER, GlobalPermission.VIEW_SESSION})
    public void onRequest(
            InternalClient client,
            SessionPropertiesListenerRegistrationRequest command,
            ServiceCallback<Void> callback) {
        // Both permissions are required for deregistering as well as registering, since one
        // handler serves both.
        AccessControl.check(__DIFFUSION_PERMISSIONS_25);
        // The session id always comes from the calling client, never from the command, so a caller
        // can only change its own registration.
        final InternalSessionId sessionId = client.getSessionId();
        final Set<String> requestedProperties =
                command.getRequestedProperties();
        // Only null means deregister; an empty, non-null set still goes to register.
        if (requestedProperties != null) {
            // The same conversation id is given to the registry and to the new sender.
            final ConversationId cid = command.getConversationId();
            // A new sender is created on every register call, including one that updates an
            // existing registration. The callback is passed on and answered by the registry, not
            // here.
            registry.register(
                    sessionId,
                    cid,
                    requestedProperties,
                    senderFactory.create(cid, client, serviceLocator),
                    callback);
        }
        else {
            // Deregistration takes only the session id; the command's conversation id is not used
            // on this path.
            registry.deregister(sessionId);
            callback.respond(null);
        }
    }

    @Override
    @GlobalPermissions({GlobalPermission.REGISTER_HANDLER, GlobalPermission.VIEW_SESSION})
    public void onRequest(Object client, Object command, ServiceCallback callback) {
        AccessControl.check(__DIFFUSION_PERMISSIONS_26);
        // The casts throw ClassCastException if the arguments are not an InternalClient and a
        // SessionPropertiesListenerRegistrationRequest.
        onRequest((InternalClient) client, (SessionPropertiesListenerRegistrationRequest) command, callback);
    }
}
