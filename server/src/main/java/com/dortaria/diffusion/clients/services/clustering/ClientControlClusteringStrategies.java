package com.dortaria.diffusion.clients.services.clustering;

/**
 * ClientControlClusteringStrategies.
 */
public interface ClientControlClusteringStrategies {
}
