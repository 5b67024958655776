package com.dortaria.diffusion.servers;

/**
 * RemoteTopicViewManagement.
 */
public interface RemoteTopicViewManagement {
}
