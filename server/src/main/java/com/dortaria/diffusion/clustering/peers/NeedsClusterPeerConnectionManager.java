package com.dortaria.diffusion.clustering.peers;

/**
 * A component that is given the cluster peer connection manager after the
 * container has built it.
 */
public interface NeedsClusterPeerConnectionManager {

    /**
     * @param clusterPeerConnectionManager the manager
     */
    void setClusterPeerConnectionManager(ClusterPeerConnectionManager clusterPeerConnectionManager);
}
