package com.dortaria.diffusion.clustering.peers;

/**
 * Listens to connections to cluster peers being made and lost.
 */
public interface ClusterPeerConnectionListener {

    /**
     * A connection to a peer has been made.
     *
     * @param connection the connection
     */
    void onClusterPeerConnected(ControllableClusterPeerConnection connection);

    /**
     * A connection to a peer has been lost.
     *
     * @param connection the connection
     * @param cause why it was lost, or null
     */
    void onClusterPeerDisconnected(ControllableClusterPeerConnection connection, Throwable cause);
}
