package com.dortaria.diffusion.servers;

/**
 * RemoteServerPrimaryLinkFactory.
 */
public interface RemoteServerPrimaryLinkFactory {
}
