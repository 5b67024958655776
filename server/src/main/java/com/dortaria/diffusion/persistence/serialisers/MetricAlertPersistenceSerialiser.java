package com.dortaria.diffusion.persistence.serialisers;

/**
 * MetricAlertPersistenceSerialiser.
 */
public interface MetricAlertPersistenceSerialiser {
}
