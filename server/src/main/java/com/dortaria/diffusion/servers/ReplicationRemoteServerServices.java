package com.dortaria.diffusion.servers;

/**
 * ReplicationRemoteServerServices.
 */
public interface ReplicationRemoteServerServices {
}
