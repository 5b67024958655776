package com.dortaria.diffusion.servers;

/**
 * RemoteServerConfigurationProvider.
 */
public interface RemoteServerConfigurationProvider {
}
