/*
 * Answers gateway client detail list requests by checking that the caller holds VIEW_SERVER and
 * then passing the peer description and request to the injected gateway services, returning their
 * completion stage unchanged.
 */
package com.dortaria.diffusion.gateway;

import com.dortaria.diffusion.client.types.GlobalPermission;
import com.dortaria.diffusion.collections.ImmutableEnumSet;
import com.dortaria.diffusion.command.commands.gateway.GatewayClientDetailList;
import com.dortaria.diffusion.command.commands.gateway.GatewayClientDetailListRequest;
import com.dortaria.diffusion.command.commands.routing.SessionDescription;
import com.dortaria.diffusion.command.receiver.Service;
import com.dortaria.diffusion.server.security.authorisation.annotations.GlobalPermissions;
import com.dortaria.diffusion.server.security.authorisation.enforcement.AccessControl;

import java.util.concurrent.CompletionStage;

import net.jcip.annotations.Immutable;

/**
 * Get gateway client details service.
 *
 */
@Immutable
public final class GetGatewayClientDetailListService
    implements Service<GatewayClientDetailListRequest, GatewayClientDetailList, SessionDescription> {

    /**
     * Set once in the constructor with no null check, so a null argument fails only when the first
     * request calls it.
     */
    private final GatewayServices theGatewayServices;

    /**
     * Built once and shared by every request; it must name the same permission as the annotation
     * on onRequest.
     */
    private static final ImmutableEnumSet REQUEST_PERMISSIONS = ImmutableEnumSet.of(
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

    /**
     * The annotation and the explicit check both require VIEW_SERVER, so a change to one needs the
     * same change to the other.
     */
    @Override
    @GlobalPermissions(GlobalPermission.VIEW_SERVER)
    public CompletionStage<GatewayClientDetailList> onRequest(
            SessionDescription peerDescription,
            GatewayClientDetailListRequest gatewayClientDetailListRequest) {

        // The check runs before getClientDetailList, so a caller without VIEW_SERVER never reaches
        // the gateway services.
        AccessControl.check(REQUEST_PERMISSIONS);
        return theGatewayServices.getClientDetailList(peerDescription, gatewayClientDetailListRequest);
    }

    @Override
    public String toString() {
        // Reports only the class name, for example GetGatewayClientDetailListService, with no
        // field state.
        return getClass().getSimpleName();
    }
}
