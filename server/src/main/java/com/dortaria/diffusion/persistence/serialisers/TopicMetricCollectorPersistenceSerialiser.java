package com.dortaria.diffusion.persistence.serialisers;

/**
 * TopicMetricCollectorPersistenceSerialiser.
 */
public interface TopicMetricCollectorPersistenceSerialiser {
}
