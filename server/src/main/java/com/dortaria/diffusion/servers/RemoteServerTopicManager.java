package com.dortaria.diffusion.servers;

/**
 * RemoteServerTopicManager.
 */
public interface RemoteServerTopicManager {
}
