package com.dortaria.diffusion.persistence.serialisers;

/**
 * RemoteServerPersistenceSerialiser.
 */
public interface RemoteServerPersistenceSerialiser {
}
