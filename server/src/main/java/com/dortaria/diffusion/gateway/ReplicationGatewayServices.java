package com.dortaria.diffusion.gateway;

/**
 * ReplicationGatewayServices.
 */
public interface ReplicationGatewayServices {
}
