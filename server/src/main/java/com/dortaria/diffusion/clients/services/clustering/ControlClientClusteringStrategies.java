package com.dortaria.diffusion.clients.services.clustering;

/**
 * All the ways a client control service reaches sessions on other servers.
 */
public interface ControlClientClusteringStrategies extends
    SessionIdClusteringStrategy,
    GetSessionPropertiesClusteringStrategy,
    SetSessionPropertiesClusteringStrategy,
    SessionFilterClusteringStrategy,
    SessionFetchClusteringStrategy {
}
