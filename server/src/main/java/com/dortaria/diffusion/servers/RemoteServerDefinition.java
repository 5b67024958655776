package com.dortaria.diffusion.servers;

/**
 * RemoteServerDefinition.
 */
public interface RemoteServerDefinition {
}
