package com.dortaria.diffusion.servers;

/**
 * RemoteServerClusteringImpl.
 */
public class RemoteServerClusteringImpl {
}
