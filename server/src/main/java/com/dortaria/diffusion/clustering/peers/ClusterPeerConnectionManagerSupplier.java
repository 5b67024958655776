package com.dortaria.diffusion.clustering.peers;

import java.util.function.Supplier;

/**
 * Supplies the cluster peer connection manager, which is built only when
 * first needed.
 */
@FunctionalInterface
public interface ClusterPeerConnectionManagerSupplier extends Supplier<ClusterPeerConnectionManager> {
}
