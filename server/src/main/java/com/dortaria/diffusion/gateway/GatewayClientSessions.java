package com.dortaria.diffusion.gateway;

/**
 * GatewayClientSessions.
 */
public interface GatewayClientSessions {
}
