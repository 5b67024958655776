package com.dortaria.diffusion.security;

import com.dortaria.diffusion.command.commands.routing.SerialisedObjectClusterServices;

/**
 * Security services whose stores are replicated across a cluster.
 */
public interface ReplicationSecurityServices extends SecurityServices, SerialisedObjectClusterServices {
}
