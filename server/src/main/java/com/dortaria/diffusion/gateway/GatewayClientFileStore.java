package com.dortaria.diffusion.gateway;

/**
 * GatewayClientFileStore.
 */
public interface GatewayClientFileStore {
}
