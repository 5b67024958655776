/*
 * Handles a request to remove a gateway client key: after checking for CONTROL_SERVER it calls
 * GatewayServices.removeClient with the key and returns that stage.
 */
package com.dortaria.diffusion.gateway;

import com.dortaria.diffusion.client.types.GlobalPermission;
import com.dortaria.diffusion.collections.ImmutableEnumSet;
import com.dortaria.diffusion.command.commands.gateway.GatewayClientKey;
import com.dortaria.diffusion.command.commands.routing.SessionDescription;
import com.dortaria.diffusion.command.receiver.Service;
import com.dortaria.diffusion.server.security.authorisation.annotations.GlobalPermissions;
import com.dortaria.diffusion.server.security.authorisation.enforcement.AccessControl;

import java.util.concurrent.CompletionStage;

import net.jcip.annotations.Immutable;

/**
 * Service that removes a Gateway client.
 */
@Immutable
public final class RemoveGatewayClientService
    implements Service {

    private static final ImmutableEnumSet PERMISSIONS =
        ImmutableEnumSet.of(GlobalPermission.CONTROL_SERVER);

    private final GatewayServices theGatewayServices;

    /**
     * Constructor.
     *
     * @param gatewayServices the {@link GatewayServices}
     */
    public RemoveGatewayClientService(GatewayServices gatewayServices) {
        theGatewayServices = gatewayServices;
    }

    @GlobalPermissions(GlobalPermission.CONTROL_SERVER)
    public CompletionStage<Void> onRequest(SessionDescription session, GatewayClientKey request) {
        // Check if allowed
        AccessControl.check(PERMISSIONS);
        // In GatewayServicesImpl the stored entry is kept while a session is registered for the
        // key, yet the stage still completes normally, so success does not prove removal.
        return theGatewayServices.removeClient(session, request);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }

    @Override
    @GlobalPermissions(GlobalPermission.CONTROL_SERVER)
    public CompletionStage onRequest(Object session, Object request) {
        // Casts both arguments; any request that is not a GatewayClientKey fails with
        // ClassCastException.
        return onRequest((SessionDescription) session, (GatewayClientKey) request);
    }
}
