/*
 * Handles a gateway client registration request. It checks REGISTER_HANDLER for the current
 * caller, then passes the requesting session and the client to the gateway services. The future
 * they return is bound to the callback, so the callback completes when registration completes.
 */
package com.dortaria.diffusion.gateway;

import com.dortaria.diffusion.client.types.GlobalPermission;
import com.dortaria.diffusion.collections.ImmutableEnumSet;
import com.dortaria.diffusion.command.commands.gateway.GatewayClient;
import com.dortaria.diffusion.command.commands.gateway.GatewayRegistrationResponse;
import com.dortaria.diffusion.command.commands.routing.SessionDescription;
import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.server.security.authorisation.annotations.GlobalPermissions;
import com.dortaria.diffusion.server.security.authorisation.enforcement.AccessControl;

import net.jcip.annotations.Immutable;

/**
 * Service to register a gateway client.
 */
@Immutable
public final class GatewayRegistrationService implements
    CommandService<GatewayClient, GatewayRegistrationResponse, SessionDescription> {

    /**
     * Server interface.
     */
    private final GatewayServices theGatewayServices;

    /**
     * Permissions.
     */
    private static final ImmutableEnumSet REGISTER_PERMISSIONS = ImmutableEnumSet.of(
        GlobalPermission.REGISTER_HANDLER);

    /**
     * Constructor.
     *
     * @param gatewayServices the gateway services
     */
    public GatewayRegistrationService(final GatewayServices gatewayServices) {
        theGatewayServices = gatewayServices;
    }

    /**
     * Handle the request.
     *
     * @param session The routing description
     * @param gatewayClient The gateway client
     * @param callback The response call back
     */
    @Override
    @GlobalPermissions(GlobalPermission.REGISTER_HANDLER)
    public void onRequest(
        final SessionDescription session,
        final GatewayClient gatewayClient,
        final ServiceCallback<GatewayRegistrationResponse> callback) {
        // The check comes first, so registerClient is only called after it.
        AccessControl.check(REGISTER_PERMISSIONS);
        // In GatewayServicesImpl, registerClient returns an already completed future holding
        // either the registered client or a duplicate-registration error code; bind ties the
        // callback's outcome to that future.
        callback.bind(theGatewayServices.registerClient(session, gatewayClient));
    }

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }
}
