package com.dortaria.diffusion.client.features.control.impl;

import com.dortaria.diffusion.client.features.control.RemoteServers;

/**
 * The remote servers feature with what the server uses internally.
 */
public interface InternalRemoteServers extends RemoteServers {
}
