package com.dortaria.diffusion.servers;

import com.dortaria.diffusion.replication.ReplicableServices;

/**
 * Remote server services whose definitions are replicated across a cluster.
 */
public interface ReplicationRemoteServerServices extends RemoteServerServices, ReplicableServices {
}
