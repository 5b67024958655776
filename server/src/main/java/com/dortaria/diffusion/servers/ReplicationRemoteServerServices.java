package com.dortaria.diffusion.servers;

import com.dortaria.diffusion.command.commands.routing.SerialisedObjectClusterServices;

/**
 * Remote server services whose definitions are replicated across a cluster.
 */
public interface ReplicationRemoteServerServices extends RemoteServerServices, SerialisedObjectClusterServices {
}
