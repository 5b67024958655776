/*
 * Handles a gateway client's registration request by checking the REGISTER_HANDLER permission and
 * then passing the session and the client to GatewayServices.registerClient. Unlike the client
 * request service, a single permission applies to every request.
 */
package com.dortaria.diffusion.gateway;

import com.dortaria.diffusion.client.types.GlobalPermission;
import com.dortaria.diffusion.collections.ImmutableEnumSet;
import com.dortaria.diffusion.command.commands.gateway.GatewayClient;
import com.dortaria.diffusion.command.commands.gateway.GatewayRegistrationResponse;
import com.dortaria.diffusion.command.commands.routing.SessionDescription;
import com.dortaria.diffusion.command.receiver.Service;
import com.dortaria.diffusion.server.security.authorisation.annotations.GlobalPermissions;
import com.dortaria.diffusion.server.security.authorisation.enforcement.AccessControl;

import java.util.concurrent.CompletionStage;

import net.jcip.annotations.Immutable;

/**
 * Implementation of {@link Service} to register a gateway client.
 */
@Immutable
public final class GatewayRegistrationService
    implements Service<GatewayClient, GatewayRegistrationResponse, SessionDescription> {

    /**
     * The permissions required to register a gateway client.
     */
    private static final ImmutableEnumSet REGISTER_PERMISSIONS = ImmutableEnumSet.of(GlobalPermission.REGISTER_HANDLER);

    /**
     * The {@link GatewayServices} instance to be used to process requests.
     * */
    private final GatewayServices theGatewayServices;

    /**
     * Constructor.
     *
     * @param gatewayServices the {@link GatewayServices} instance.
     */
    public GatewayRegistrationService(GatewayServices gatewayServices) {
        theGatewayServices = gatewayServices;
    }

    /**
     * The annotation declares the same permission that REGISTER_PERMISSIONS holds, so both must
     * change together.
     */
    @GlobalPermissions(GlobalPermission.REGISTER_HANDLER)
    @Override
    public CompletionStage<GatewayRegistrationResponse> onRequest(SessionDescription session, GatewayClient request) {
        // The check comes first, so registration is attempted only after it.
        AccessControl.check(REGISTER_PERMISSIONS);

        // registerClient yields a CompletableFuture, which is returned here as the CompletionStage
        // this method declares.
        return theGatewayServices.registerClient(session, request);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }
}
