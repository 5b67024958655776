/*
 * Handles a gateway validation request: after a check for the REGISTER_HANDLER global permission
 * it passes the session, client key, configuration mode and hash from the request to
 * GatewayServices.validateClient and returns that stage unchanged.
 */
package com.dortaria.diffusion.gateway;

import com.dortaria.diffusion.client.types.GlobalPermission;
import com.dortaria.diffusion.collections.ImmutableEnumSet;
import com.dortaria.diffusion.command.commands.gateway.GatewayValidationRequest;
import com.dortaria.diffusion.command.commands.routing.SessionDescription;
import com.dortaria.diffusion.command.receiver.Service;
import com.dortaria.diffusion.server.security.authorisation.annotations.GlobalPermissions;
import com.dortaria.diffusion.server.security.authorisation.enforcement.AccessControl;

import java.util.concurrent.CompletionStage;

import net.jcip.annotations.Immutable;

/**
 * Service that validates a Gateway client configuration.
 */
@Immutable
public final class GatewayValidationService
    implements Service {

    private static final ImmutableEnumSet PERMISSIONS =
        ImmutableEnumSet.of(GlobalPermission.REGISTER_HANDLER);

    private final GatewayServices theGatewayServices;

    /**
     * Constructor.
     *
     * @param gatewayServices the {@link GatewayServices}
     */
    public GatewayValidationService(GatewayServices gatewayServices) {
        theGatewayServices = gatewayServices;
    }

    @GlobalPermissions(GlobalPermission.REGISTER_HANDLER)
    public CompletionStage<Gateway.GatewayValidationResponse> onRequest(SessionDescription session, GatewayValidationRequest request) {
        // Check if allowed
        AccessControl.check(PERMISSIONS);
        // Fields of the request are unpacked here, so GatewayServices never sees the request
        // object itself.
        return theGatewayServices.validateClient(
            session,
            request.getClientKey(),
            request.getConfigurationMode(),
            request.getHash());
    }

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }

    @Override
    @GlobalPermissions(GlobalPermission.REGISTER_HANDLER)
    public CompletionStage onRequest(Object session, Object request) {
        // Generic entry point: casts both arguments, so a request of any other type fails with
        // ClassCastException before the permission check.
        return onRequest((SessionDescription) session, (GatewayValidationRequest) request);
    }
}
