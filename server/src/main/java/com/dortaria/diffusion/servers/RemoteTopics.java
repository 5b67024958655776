package com.dortaria.diffusion.servers;

/**
 * RemoteTopics.
 */
public interface RemoteTopics {
}
