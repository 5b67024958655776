package com.dortaria.diffusion.persistence.serialisers;

/**
 * SessionMetricCollectorPersistenceSerialiser.
 */
public interface SessionMetricCollectorPersistenceSerialiser {
}
