package com.dortaria.diffusion.client.features.control.impl;

/** Skeleton. */
public interface InternalRemoteServers {
}
