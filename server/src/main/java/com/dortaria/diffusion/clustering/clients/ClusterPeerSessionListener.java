package com.dortaria.diffusion.clustering.clients;

import com.dortaria.diffusion.clustering.ClusterMember;

import java.util.function.Consumer;

/**
 * Listens to the sessions of cluster peers.
 */
public interface ClusterPeerSessionListener {

    /**
     * A peer has connected to this server.
     *
     * @param clusterMember the peer
     * @return the consumer of the peer's session
     */
    Consumer<ClusterPeerSession> onInboundClusterPeerConnection(ClusterMember clusterMember);

    /**
     * The session of a peer has closed.
     *
     * @param session the session
     * @param cause why it closed, or null
     */
    void onClusterPeerSessionClosed(ClusterPeerSession session, Throwable cause);
}
