package com.dortaria.diffusion.clustering.clients;

import java.util.function.Consumer;

/**
 * Creates the life cycles of cluster peer sessions.
 */
public interface ClusterPeerSessionLifecycleFactory {

    /**
     * @param closeInitiatedBehaviour what to do when the session starts to
     *        close
     * @return a new life cycle, not yet open
     */
    ClusterPeerSessionLifecycle create(Consumer<ClusterPeerSession.CloseReason> closeInitiatedBehaviour);
}
