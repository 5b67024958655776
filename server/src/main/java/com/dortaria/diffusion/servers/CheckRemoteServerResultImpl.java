package com.dortaria.diffusion.servers;

/**
 * CheckRemoteServerResultImpl.
 */
public class CheckRemoteServerResultImpl {
}
