package com.dortaria.diffusion.rest.gateway;

import com.dortaria.diffusion.command.commands.gateway.GatewayClientRequest;
import com.dortaria.diffusion.command.commands.gateway.GatewayResponse;
import com.dortaria.diffusion.rest.RequestResponseHandler;

/**
 * Maps a gateway control REST request to a request to a gateway client, and the client's
 * response to JSON.
 */
public interface GatewayClientRequestResponseHandler
    extends RequestResponseHandler<GatewayClientRequest, GatewayResponse> {
}
