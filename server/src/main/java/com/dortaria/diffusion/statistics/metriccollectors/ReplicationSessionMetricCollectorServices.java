package com.dortaria.diffusion.statistics.metriccollectors;

import com.dortaria.diffusion.command.commands.routing.SerialisedObjectClusterServices;

/**
 * {@link SessionMetricCollectorServices} whose collectors are replicated
 * across the cluster.
 */
public interface ReplicationSessionMetricCollectorServices
        extends SessionMetricCollectorServices, SerialisedObjectClusterServices {
}
