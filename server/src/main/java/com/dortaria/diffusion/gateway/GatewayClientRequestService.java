/*
 * Forwards a request to the gateway client only after an access check whose strength depends on
 * the request: request types that need update permission require CONTROL_SERVER, and all others
 * require VIEW_SERVER. The permission check always runs before the request is handed to
 * GatewayServices.sendToGatewayClient, and the response stage is returned as given.
 */
package com.dortaria.diffusion.gateway;

import com.dortaria.diffusion.client.types.GlobalPermission;
import com.dortaria.diffusion.collections.ImmutableEnumSet;
import com.dortaria.diffusion.command.commands.gateway.GatewayClientRequest;
import com.dortaria.diffusion.command.commands.gateway.GatewayResponse;
import com.dortaria.diffusion.command.commands.routing.SessionDescription;
import com.dortaria.diffusion.command.receiver.Service;
import com.dortaria.diffusion.server.security.authorisation.annotations.GlobalPermissions;
import com.dortaria.diffusion.server.security.authorisation.enforcement.AccessControl;

import java.util.concurrent.CompletionStage;

import net.jcip.annotations.Immutable;

/**
 * Implementation of {@link Service} to send a request to a gateway client.
 */
@Immutable
public final class GatewayClientRequestService
    implements Service<GatewayClientRequest, GatewayResponse, SessionDescription> {

    /**
     * The permissions required to read.
     */
    private static final ImmutableEnumSet READ_PERMISSIONS = ImmutableEnumSet.of(GlobalPermission.VIEW_SERVER);

    /**
     * The permissions required to update.
     */
    private static final ImmutableEnumSet UPDATE_PERMISSIONS = ImmutableEnumSet.of(GlobalPermission.CONTROL_SERVER);

    /**
     * The {@link GatewayServices} instance to be used to process requests.
     * */
    private final GatewayServices theGatewayServices;

    /**
     * Constructor.
     *
     * @param gatewayServices the {@link GatewayServices} instance.
     */
    public GatewayClientRequestService(GatewayServices gatewayServices) {
        theGatewayServices = gatewayServices;
    }

    @Override
    public CompletionStage<GatewayResponse> onRequest(SessionDescription session, GatewayClientRequest request) {
        // The request's type, not the calling session, decides which of the two permission sets is
        // checked.
        if (request.getRequest().getType().needsUpdatePermission()) {
            checkUpdatePermissions();
        } else {
            checkReadPermissions();
        }

        // The stage from GatewayServices is returned unchanged, with no extra handling here.
        return theGatewayServices.sendToGatewayClient(request);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }

    /**
     * The annotation declares the same permission that the enum set checked inside this method
     * holds; keep the two in step if either changes.
     */
    @GlobalPermissions(GlobalPermission.VIEW_SERVER)
    private static void checkReadPermissions() {
        AccessControl.check(READ_PERMISSIONS);
    }

    /**
     * The annotation likewise matches UPDATE_PERMISSIONS, so both must change together.
     */
    @GlobalPermissions(GlobalPermission.CONTROL_SERVER)
    private static void checkUpdatePermissions() {
        AccessControl.check(UPDATE_PERMISSIONS);
    }
}
