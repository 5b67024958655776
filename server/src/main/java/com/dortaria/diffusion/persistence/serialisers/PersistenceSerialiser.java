package com.dortaria.diffusion.persistence.serialisers;

/**
 * PersistenceSerialiser.
 */
public interface PersistenceSerialiser<T> {
}
