package com.dortaria.diffusion.servers;

/**
 * RemoteServerMissingTopicNotifiers.
 */
public interface RemoteServerMissingTopicNotifiers {
}
