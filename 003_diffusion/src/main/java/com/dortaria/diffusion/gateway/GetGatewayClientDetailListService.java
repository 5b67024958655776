package com.dortaria.diffusion.gateway;

import com.dortaria.diffusion.client.types.GlobalPermission;
import com.dortaria.diffusion.collections.ImmutableEnumSet;
import com.dortaria.diffusion.command.commands.gateway.GatewayClientDetailList;
import com.dortaria.diffusion.command.commands.gateway.GatewayClientDetailListRequest;
import com.dortaria.diffusion.command.commands.routing.SessionDescription;
import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.server.security.authorisation.annotations.GlobalPermissions;
import com.dortaria.diffusion.server.security.authorisation.enforcement.AccessControl;

import net.jcip.annotations.Immutable;

/**
 * Get gateway client details service.
 *
 */
@Immutable
public final class GetGatewayClientDetailListService implements CommandService {

    private final GatewayServices theGatewayServices;

    private static final ImmutableEnumSet REQUEST_PERMISSIONS = ImmutableEnumSet.of(
            GlobalPermission.VIEW_SERVER);

    /**
     * The untyped entry point checks this set before delegating, so a request arriving that way
     * passes two VIEW_SERVER checks.
     */
    private static final ImmutableEnumSet BRIDGE_PERMISSIONS = ImmutableEnumSet.of(
            GlobalPermission.VIEW_SERVER);

    private static final boolean TRANSFORMED_BY_PERMISSION_ANNOTATIONS_TRANSFORMER = true;

    /**
     * Constructor.
     *
     * @param gatewayServices gateway services
     */
    public GetGatewayClientDetailListService(GatewayServices gatewayServices) {
        this.theGatewayServices = gatewayServices;
    }

    @GlobalPermissions(GlobalPermission.VIEW_SERVER)
    public void onRequest(
            SessionDescription peerDescription,
            GatewayClientDetailListRequest gatewayClientDetailListRequest,
            ServiceCallback<GatewayClientDetailList> callback) {

        // The check runs before getClientDetailList, so a caller without VIEW_SERVER never reaches
        // the gateway services.
        AccessControl.check(REQUEST_PERMISSIONS);
        callback.bind(
                theGatewayServices.getClientDetailList(
                        peerDescription,
                        gatewayClientDetailListRequest));
    }

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }

    // Untyped entry point; checks permissions and delegates to the typed handler
    @Override
    @GlobalPermissions(GlobalPermission.VIEW_SERVER)
    public void onRequest(Object peerDescription, Object request, ServiceCallback callback) {
        AccessControl.check(BRIDGE_PERMISSIONS);
        // The casts throw ClassCastException if the dispatcher passes other types.
        onRequest((SessionDescription) peerDescription, (GatewayClientDetailListRequest) request, callback);
    }
}
