/*
 * Registers or removes a session-properties listener for the calling session, depending on whether
 * the request names properties. The typed onRequest checks both VIEW_SESSION and REGISTER_HANDLER.
 * When the request carries a property set, it registers a sender, built by the factory for the
 * client's protocol version, under the session id and conversation id. When the set is null, it
 * deregisters the session and completes at once. The untyped overload re-checks the permissions
 * and casts its arguments.
 */
package com.dortaria.diffusion.clients.services;

import com.dortaria.diffusion.client.types.GlobalPermission;
import com.dortaria.diffusion.clients.InternalClient;
import com.dortaria.diffusion.clients.properties.listeners.SessionEventSenderFactories;
import com.dortaria.diffusion.clients.properties.listeners.SessionPropertiesListenerRegistry;
import com.dortaria.diffusion.collections.ImmutableEnumSet;
import com.dortaria.diffusion.command.commands.control.client.SessionPropertiesListenerRegistrationRequest;
import com.dortaria.diffusion.command.receiver.Service;
import com.dortaria.diffusion.command.sender.OneWayServiceLocator;
import com.dortaria.diffusion.conversation.ConversationId;
import com.dortaria.diffusion.server.security.authorisation.annotations.GlobalPermissions;
import com.dortaria.diffusion.server.security.authorisation.enforcement.AccessControl;
import com.dortaria.diffusion.session.impl.InternalSessionId;
import com.dortaria.diffusion.util.concurrent.ConcurrencyUtilities;

import java.util.Set;
import java.util.concurrent.CompletionStage;

/**
 * A service for registering or deregistering client session properties listeners.
 *
 */
public final class SessionPropertiesListenerRegistrationService implements Service {
    /**
     * Holds the registrations and owns the returned completion for register.
     */
    private final SessionPropertiesListenerRegistry registry;
    /**
     * Looked up by protocol version for each registration.
     */
    private final SessionEventSenderFactories senderFactories;
    private final OneWayServiceLocator serviceLocator;

    /**
     * Lists both permissions the handler requires; BRIDGE_PERMISSIONS holds the same pair for the
     * untyped overload.
     */
    private static final ImmutableEnumSet PERMISSIONS = ImmutableEnumSet.of(GlobalPermission.VIEW_SESSION,
            GlobalPermission.REGISTER_HANDLER);
    private static final ImmutableEnumSet BRIDGE_PERMISSIONS = ImmutableEnumSet.of(GlobalPermission.VIEW_SESSION,
            GlobalPermission.REGISTER_HANDLER);
    // Marks the class as already processed by the permission annotations transformer.
    private static final boolean __TRANSFORMED_BY_JAVASSIST_MAVEN_PLUGIN__com_dortaria_diffusion_server_security_annotations_processor_PermissionAnnotationsTransformer = true;

    /**
     * Constructor.
     *
     * @param registry The registry of registered listeners.
     * @param senderFactories Factories for creating session event senders.
     * @param serviceLocator A service locator passed to the senders created
     *                       by the sender factories.
     */
    public SessionPropertiesListenerRegistrationService(
            final SessionPropertiesListenerRegistry registry,
            final SessionEventSenderFactories senderFactories,
            final OneWayServiceLocator serviceLocator) {

        this.registry = registry;
        this.senderFactories = senderFactories;
        this.serviceLocator = serviceLocator;
    }

    @GlobalPermissions({GlobalPermission.REGISTER_HANDLER, GlobalPermission.VIEW_SESSION})
    public CompletionStage<Void> onRequest(
            final InternalClient client,
            final SessionPropertiesListenerRegistrationRequest command) {

        AccessControl.check(PERMISSIONS);
        // Registrations are keyed by the calling client's own session id, not by an id taken from
        // the command.
        final InternalSessionId sessionId = client.getSessionId();
        final Set<String> requestedProperties = command.getRequestedProperties();

        // Only null means deregistration; an empty, non-null set still takes the register branch.
        if (requestedProperties != null) {
            // The same conversation id goes to both the registry and the sender created for it.
            ConversationId cid = command.getConversationId();
            return registry.register(
                sessionId,
                cid,
                requestedProperties,
                senderFactories.getFactory(client.getProtocolVersion()).create(cid, client, serviceLocator));
        } else {
            // Deregistration uses the session id alone, and the method returns an
            // already-completed null future without waiting on the registry.
            registry.deregister(sessionId);
            return ConcurrencyUtilities.nullCompletedFuture();
        }
    }

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }

    @Override
    @GlobalPermissions({GlobalPermission.REGISTER_HANDLER, GlobalPermission.VIEW_SESSION})
    public CompletionStage onRequest(Object client, Object command) {
        // Checks BRIDGE_PERMISSIONS, then casts both arguments; wrong argument types throw
        // ClassCastException before the typed checks run.
        AccessControl.check(BRIDGE_PERMISSIONS);
        return onRequest((InternalClient) client, (SessionPropertiesListenerRegistrationRequest) command);
    }
}
