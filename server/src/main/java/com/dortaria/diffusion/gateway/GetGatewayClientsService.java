/*
 * Answers a request for the stored gateway client keys: after checking for VIEW_SERVER it wraps
 * the list from GatewayServices.getClients in a GatewayClientList and returns it as an already
 * completed stage.
 */
package com.dortaria.diffusion.gateway;

import com.dortaria.diffusion.client.types.GlobalPermission;
import com.dortaria.diffusion.collections.ImmutableEnumSet;
import com.dortaria.diffusion.command.commands.gateway.GatewayClientList;
import com.dortaria.diffusion.command.commands.routing.SessionDescription;
import com.dortaria.diffusion.command.receiver.Service;
import com.dortaria.diffusion.server.security.authorisation.annotations.GlobalPermissions;
import com.dortaria.diffusion.server.security.authorisation.enforcement.AccessControl;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

import net.jcip.annotations.Immutable;

/**
 * Service that gets the list of Gateway client keys.
 */
@Immutable
public final class GetGatewayClientsService
    implements Service {

    private static final ImmutableEnumSet PERMISSIONS =
        ImmutableEnumSet.of(GlobalPermission.VIEW_SERVER);

    private final GatewayServices theGatewayServices;

    /**
     * Constructor.
     *
     * @param gatewayServices the {@link GatewayServices}
     */
    public GetGatewayClientsService(GatewayServices gatewayServices) {
        theGatewayServices = gatewayServices;
    }

    @GlobalPermissions(GlobalPermission.VIEW_SERVER)
    public CompletionStage<GatewayClientList> onRequest(SessionDescription session, Void request) {
        // Check if allowed
        AccessControl.check(PERMISSIONS);
        // getClients is synchronous, so the result is built here; in GatewayServicesImpl the list
        // is a copy of the stored keys in no particular order.
        return CompletableFuture.completedFuture(new GatewayClientList(theGatewayServices.getClients()));
    }

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }

    @Override
    @GlobalPermissions(GlobalPermission.VIEW_SERVER)
    public CompletionStage onRequest(Object session, Object request) {
        // The request carries no payload; a null argument passes the Void cast, while any other
        // object fails with ClassCastException.
        return onRequest((SessionDescription) session, (Void) request);
    }
}
