package com.dortaria.diffusion.clients.services;

import com.dortaria.diffusion.client.types.GlobalPermission;
import com.dortaria.diffusion.clients.InternalClient;
import com.dortaria.diffusion.clients.properties.listeners.SessionEventServices;
import com.dortaria.diffusion.collections.ImmutableEnumSet;
import com.dortaria.diffusion.command.commands.control.client.SessionEventListenerRegistrationRequest;
import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.server.security.authorisation.annotations.GlobalPermissions;
import com.dortaria.diffusion.server.security.authorisation.enforcement.AccessControl;
import com.dortaria.diffusion.types.ErrorReportList;

/**
 * The service that registers a session event listener for the caller's client
 * session, subject to permissions, on request.  The command service does
 * no parameter parsing and therefore does not throw any parsing exceptions.
 */
public final class SessionEventListenerRegistrationService
        implements CommandService {
    /**
     * Shared with the deregistration service, which removes listeners from this same
     * SessionEventServices.
     */
    private final SessionEventServices theSessionEventServices;

    /**
     * Permissions checked on entry to the typed request handler.
     */
    private static final ImmutableEnumSet __DIFFUSION_PERMISSIONS_27 =
            ImmutableEnumSet.of(GlobalPermission.VIEW_SESSION,
                    GlobalPermission.REGISTER_HANDLER);

    /**
     * Permissions checked on entry to the untyped request handler.
     */
    private static final ImmutableEnumSet __DIFFUSION_PERMISSIONS_28 =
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
    public SessionEventListenerRegistrationService(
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
            SessionEventListenerRegistrationRequest req,
            ServiceCallback<ErrorReportList> cb) {
        // Both REGISTER_HANDLER and VIEW_SESSION are required, matching the deregistration
        // service.
        AccessControl.check(__DIFFUSION_PERMISSIONS_27);
        // The callback is not answered here; registerListener receives it and produces the
        // ErrorReportList response.
        theSessionEventServices.registerListener(client, req, cb);
    }

    @Override
    @GlobalPermissions({GlobalPermission.REGISTER_HANDLER, GlobalPermission.VIEW_SESSION})
    public void onRequest(Object client, Object req, ServiceCallback cb) {
        // The typed handler repeats this check, so either entry point is covered.
        AccessControl.check(__DIFFUSION_PERMISSIONS_28);
        // The casts throw ClassCastException if the arguments are not an InternalClient and a
        // SessionEventListenerRegistrationRequest.
        onRequest((InternalClient) client, (SessionEventListenerRegistrationRequest) req, cb);
    }
}
