package com.dortaria.diffusion.servers;

/**
 * RemoteServerFileStore.
 */
public interface RemoteServerFileStore {
}
