package com.dortaria.diffusion.servers;

/**
 * ReplicationRemoteServerPrimaryLinkManager.
 */
public interface ReplicationRemoteServerPrimaryLinkManager {
}
