package com.dortaria.diffusion.servers;

/**
 * RemoteServerTopicManagerFactoryImpl.
 */
public class RemoteServerTopicManagerFactoryImpl {
}
