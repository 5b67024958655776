package com.dortaria.diffusion.clients.services.clustering;

/**
 * SessionFetchClusteringStrategy.
 */
public interface SessionFetchClusteringStrategy {
}
