package com.dortaria.diffusion.gateway;

import com.dortaria.diffusion.command.commands.gateway.GatewayClient;
import com.dortaria.diffusion.command.commands.routing.SessionDescription;
import com.dortaria.diffusion.command.receiver.Service;

import java.util.concurrent.CompletionStage;

import net.jcip.annotations.Immutable;

/**
 * Implementation of {@link Service} to save the configuration of a gateway client.
 */
@Immutable
public final class GatewaySaveConfigurationService implements Service<GatewayClient, Void, SessionDescription> {

    /**
     * The {@link GatewayServices} instance to be used to process requests.
     * */
    private final GatewayServices theGatewayServices;

    /**
     * Constructor.
     *
     * @param gatewayServices the {@link GatewayServices} instance.
     */
    public GatewaySaveConfigurationService(GatewayServices gatewayServices) {
        theGatewayServices = gatewayServices;
    }

    @Override
    public CompletionStage<Void> onRequest(SessionDescription session, GatewayClient request) {
        return theGatewayServices.saveClientConfiguration(session, request);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }
}
