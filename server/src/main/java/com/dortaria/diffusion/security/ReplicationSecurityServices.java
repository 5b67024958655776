package com.dortaria.diffusion.security;

import com.dortaria.diffusion.replication.ReplicableServices;

/**
 * Security services whose stores are replicated across a cluster.
 */
public interface ReplicationSecurityServices extends SecurityServices, ReplicableServices {
}
