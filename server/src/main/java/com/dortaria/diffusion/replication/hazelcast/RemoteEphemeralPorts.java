package com.dortaria.diffusion.replication.hazelcast;

import com.dortaria.diffusion.clustering.ClusterMember;

/**
 * The ports that cluster members whose cluster connector port is chosen by
 * the system have published.
 */
public interface RemoteEphemeralPorts {

    /**
     * @param member a member
     * @return the port it has published, or 0 if it has published none
     */
    int getPort(ClusterMember member);
}
