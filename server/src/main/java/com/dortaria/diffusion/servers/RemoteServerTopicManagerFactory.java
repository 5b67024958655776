package com.dortaria.diffusion.servers;

/**
 * Creates the topic managers of remote servers.
 */
@FunctionalInterface
public interface RemoteServerTopicManagerFactory {

    /**
     * @param serverName the name of a remote server
     * @return its topic manager
     */
    RemoteServerTopicManager createRemoteServerTopicManager(String serverName);
}
