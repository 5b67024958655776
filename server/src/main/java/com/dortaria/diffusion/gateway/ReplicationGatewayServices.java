package com.dortaria.diffusion.gateway;

import com.dortaria.diffusion.command.commands.routing.SerialisedObjectClusterServices;

/**
 * Gateway services whose clients are replicated across a cluster.
 */
public interface ReplicationGatewayServices extends GatewayServices, SerialisedObjectClusterServices {
}
