package com.dortaria.diffusion.servers;

/**
 * RemoteServerPrimaryLinkFactoryImpl.
 */
public class RemoteServerPrimaryLinkFactoryImpl {
}
