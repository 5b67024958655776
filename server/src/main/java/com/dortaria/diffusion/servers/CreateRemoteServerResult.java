package com.dortaria.diffusion.servers;

/**
 * CreateRemoteServerResult.
 */
public interface CreateRemoteServerResult {
}
