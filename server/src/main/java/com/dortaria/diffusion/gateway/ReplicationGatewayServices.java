package com.dortaria.diffusion.gateway;

import com.dortaria.diffusion.replication.ReplicableServices;

/**
 * Gateway services whose clients are replicated across a cluster.
 */
public interface ReplicationGatewayServices extends GatewayServices, ReplicableServices {
}
