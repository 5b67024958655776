package com.dortaria.diffusion.clustering.peers;

import com.dortaria.diffusion.clustering.clients.ClusterPeerSession;

/**
 * A controllable peer connection.
 *
 */
public interface ControllableClusterPeerConnection extends ClusterPeerConnection {

    /**
     * Close the connection.
     *
     * @param closeReason the reason for closing.
     */
    void close(ClusterPeerSession.CloseReason closeReason);

    /**
     * @return true if the peer is connected.
     */
    boolean isActive();
}
