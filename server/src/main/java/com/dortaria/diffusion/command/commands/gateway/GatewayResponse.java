package com.dortaria.diffusion.command.commands.gateway;

/**
 * The response of a gateway client to a {@link GatewayRequest}.
 */
public abstract class GatewayResponse {
}
