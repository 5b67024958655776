package com.dortaria.diffusion.persistence.serialisers;

/**
 * GatewayClientPersistenceSerialiser.
 */
public interface GatewayClientPersistenceSerialiser {
}
