package com.dortaria.diffusion.servers;

/**
 * RemoteServerClustering.
 */
public interface RemoteServerClustering {
}
