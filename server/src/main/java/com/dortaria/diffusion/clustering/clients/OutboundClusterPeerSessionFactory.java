package com.dortaria.diffusion.clustering.clients;

import com.dortaria.diffusion.clustering.ClusterMember;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

/**
 * Opens sessions to cluster peers.
 */
public interface OutboundClusterPeerSessionFactory {

    /**
     * Connect.
     *
     * @param remoteMember the remote member
     * @param disconnectionListener the disconnection listener
     * @return the result
     */
    CompletableFuture<ClusterPeerSession> connect(ClusterMember remoteMember, Consumer<ClusterPeerSession> disconnectionListener);
}

