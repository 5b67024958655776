package com.dortaria.diffusion.service;

import com.dortaria.diffusion.metrics.alerts.InternalMetricAlert;
import com.dortaria.diffusion.persistence.file.logging.SerialisedObjectFileStore;

/**
 * Keeps the metric alerts in a file, so that they outlive a restart.
 */
public interface MetricAlertFileStore extends SerialisedObjectFileStore<InternalMetricAlert> {
}
