package com.dortaria.diffusion.servers;

/**
 * RemoteServerPrimaryLink.
 */
public interface RemoteServerPrimaryLink {
}
