/*
 * Forwards a gateway client request to the gateway services after an access check chosen by the
 * request type. Types that need update permission are checked against CONTROL_SERVER and all
 * others against VIEW_SERVER. The check is called before forwarding, and the callback is handed on
 * to the gateway services rather than completed here.
 */
package com.dortaria.diffusion.gateway;

import com.dortaria.diffusion.client.types.GlobalPermission;
import com.dortaria.diffusion.collections.ImmutableEnumSet;
import com.dortaria.diffusion.command.commands.gateway.GatewayClientRequest;
import com.dortaria.diffusion.command.commands.gateway.GatewayResponse;
import com.dortaria.diffusion.command.commands.routing.SessionDescription;
import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.server.security.authorisation.annotations.GlobalPermissions;
import com.dortaria.diffusion.server.security.authorisation.enforcement.AccessControl;

import net.jcip.annotations.Immutable;

/**
 * Service to forward request to a gateway client.
 */
@Immutable
public final class GatewayClientRequestService implements
    CommandService<GatewayClientRequest, GatewayResponse, SessionDescription> {

    /**
     * Server interface.
     */
    private final GatewayServices theGatewayServices;

    /**
     * Permissions.
     */
    private static final ImmutableEnumSet VIEW_SERVER_PERMISSIONS =
        ImmutableEnumSet.of(GlobalPermission.VIEW_SERVER);

    /**
     * Permissions.
     */
    private static final ImmutableEnumSet CONTROL_SERVER_PERMISSIONS =
        ImmutableEnumSet.of(GlobalPermission.CONTROL_SERVER);

    /**
     * Constructor.
     *
     * @param gatewayServices the gateway services
     */
    public GatewayClientRequestService(final GatewayServices gatewayServices) {
        theGatewayServices = gatewayServices;
    }

    /**
     * Handle the request.
     *
     * @param session The routing description
     * @param request The request
     * @param callback The response call back
     */
    @Override
    public void onRequest(
        final SessionDescription session,
        final GatewayClientRequest request,
        final ServiceCallback<GatewayResponse> callback) {
    	// The type of the inner request decides the permission level, and the check comes before
    	// sendToGatewayClient, so the gateway client is only reached after it.
    	if (request.getRequest().getType().needsUpdatePermission()) {
            checkUpdatePermissions();
        } else {
            checkReadPermissions();
        }
        // The callback passes to the gateway services, which complete it; this method never
        // completes it itself.
        theGatewayServices.sendToGatewayClient(request, callback);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }

    /**
     * The annotation names the permission this method checks; the permission set it uses is a
     * static constant built once for the class.
     */
    @GlobalPermissions(GlobalPermission.VIEW_SERVER)
    static private void checkReadPermissions() {
        AccessControl.check(VIEW_SERVER_PERMISSIONS);
    }

    /**
     * Same pattern as checkReadPermissions, but for requests whose type reports that they need
     * update permission.
     */
    @GlobalPermissions(GlobalPermission.CONTROL_SERVER)
    static private void checkUpdatePermissions() {
        AccessControl.check(CONTROL_SERVER_PERMISSIONS);
    }
}
