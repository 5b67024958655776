package com.dortaria.diffusion.clustering.clients;

import com.dortaria.diffusion.clustering.ClusterMember;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

/**
 * Opens sessions to cluster peers.
 */
public interface OutboundClusterPeerSessionFactory {

    /**
     * Open a session to a peer.
     *
     * @param remoteMember the remote member
     * @param disconnectionListener called when the session closes
     * @return completes with the session once it is open
     */
    CompletableFuture<ClusterPeerSession> connect(ClusterMember remoteMember, Consumer<ClusterPeerSession> disconnectionListener);
}

