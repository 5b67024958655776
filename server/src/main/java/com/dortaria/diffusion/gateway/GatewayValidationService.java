/*
 * Handles gateway validation commands. The untyped onRequest checks REGISTER_HANDLER, casts the
 * peer description and request, and hands them to the typed onRequest. The typed onRequest checks
 * the same permission again and binds the callback to the future from
 * GatewayServices.validateClient. It fills that call with the client key, configuration mode and
 * hash carried by the request. The service holds no state beyond its GatewayServices reference.
 */
package com.dortaria.diffusion.gateway;

import com.dortaria.diffusion.client.types.GlobalPermission;
import com.dortaria.diffusion.collections.ImmutableEnumSet;
import com.dortaria.diffusion.command.commands.gateway.GatewayValidationRequest;
import com.dortaria.diffusion.command.commands.routing.SessionDescription;
import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.server.security.authorisation.annotations.GlobalPermissions;
import com.dortaria.diffusion.server.security.authorisation.enforcement.AccessControl;

import net.jcip.annotations.Immutable;

/**
 * Gateway validation service.
 *
 */
@Immutable
public final class GatewayValidationService implements CommandService {

    private final GatewayServices theGatewayServices;

    private static final ImmutableEnumSet REQUEST_PERMISSIONS = ImmutableEnumSet.of(
            GlobalPermission.REGISTER_HANDLER);

    private static final ImmutableEnumSet BRIDGE_PERMISSIONS = ImmutableEnumSet.of(
            GlobalPermission.REGISTER_HANDLER);

    private static final boolean TRANSFORMED_BY_PERMISSION_ANNOTATIONS_TRANSFORMER = true;


    /**
     * Constructor.
     *
     * @param gatewayServices gateway services
     */
    public GatewayValidationService(GatewayServices gatewayServices) {
        this.theGatewayServices = gatewayServices;
    }

    @GlobalPermissions(GlobalPermission.REGISTER_HANDLER)
    public void onRequest(
            SessionDescription peerDescription,
            GatewayValidationRequest gatewayValidationRequest,
            ServiceCallback<Gateway.GatewayValidationResponse> callback) {

        // Checking here as well as in the untyped entry means a caller that invokes this public
        // method directly is still held to REGISTER_HANDLER.
        AccessControl.check(REQUEST_PERMISSIONS);
        callback.bind(
                theGatewayServices.validateClient(
                        peerDescription,
                        gatewayValidationRequest.getClientKey(),
                        gatewayValidationRequest.getConfigurationMode(),
                        gatewayValidationRequest.getHash()));
    }

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }

    // Untyped entry point; checks permissions and delegates to the typed handler
    @Override
    @GlobalPermissions(GlobalPermission.REGISTER_HANDLER)
    public void onRequest(Object peerDescription, Object request, ServiceCallback callback) {
        AccessControl.check(BRIDGE_PERMISSIONS);
        // The permission check runs before the casts, so an unauthorised caller fails on access
        // control first. An authorised request of the wrong type then fails with
        // ClassCastException.
        onRequest((SessionDescription) peerDescription, (GatewayValidationRequest) request, callback);
    }
}
