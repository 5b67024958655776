package com.dortaria.diffusion.statistics.alerts;

import com.dortaria.diffusion.command.commands.routing.SerialisedObjectClusterServices;
import com.dortaria.diffusion.service.MetricAlertServices;

/**
 * {@link MetricAlertServices} whose alerts are replicated across the
 * cluster.
 */
public interface ReplicationMetricAlertServices extends MetricAlertServices, SerialisedObjectClusterServices {
}
