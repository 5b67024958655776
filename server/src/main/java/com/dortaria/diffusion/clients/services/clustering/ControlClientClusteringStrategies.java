package com.dortaria.diffusion.clients.services.clustering;

/**
 * ControlClientClusteringStrategies.
 */
public interface ControlClientClusteringStrategies {
}
