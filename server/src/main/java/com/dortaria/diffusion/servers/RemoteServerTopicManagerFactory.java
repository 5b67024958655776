package com.dortaria.diffusion.servers;

/**
 * RemoteServerTopicManagerFactory.
 */
public interface RemoteServerTopicManagerFactory {
}
