/*
 * Answers a request for gateway client details: after checking for VIEW_SERVER it hands the whole
 * request, including its type and ID filters, to GatewayServices.getClientDetailList and returns
 * that stage.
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
 * Service that gets Gateway client details that match the type & id filters in the request or all if no filters specified.
 */
@Immutable
public final class GetGatewayClientDetailListService
    implements Service {

    private static final ImmutableEnumSet PERMISSIONS =
        ImmutableEnumSet.of(GlobalPermission.VIEW_SERVER);

    private final GatewayServices theGatewayServices;

    /**
     * Constructor.
     *
     * @param gatewayServices the {@link GatewayServices}
     */
    public GetGatewayClientDetailListService(GatewayServices gatewayServices) {
        theGatewayServices = gatewayServices;
    }

    @GlobalPermissions(GlobalPermission.VIEW_SERVER)
    public CompletionStage<GatewayClientDetailList> onRequest(SessionDescription session, GatewayClientDetailListRequest request) {
        // Check if allowed
        AccessControl.check(PERMISSIONS);
        // The request is passed whole; in GatewayServicesImpl a null or empty type or ID filter
        // means that field is not filtered, so a request with neither lists every stored client.
        return theGatewayServices.getClientDetailList(session, request);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }

    @Override
    @GlobalPermissions(GlobalPermission.VIEW_SERVER)
    public CompletionStage onRequest(Object session, Object request) {
        // Casts both arguments, so a request of the wrong type fails with ClassCastException
        // before the permission check is reached.
        return onRequest((SessionDescription) session, (GatewayClientDetailListRequest) request);
    }
}
