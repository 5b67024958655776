package com.dortaria.diffusion.servers;

/**
 * CheckRemoteServerRequest.
 */
public interface CheckRemoteServerRequest {
}
