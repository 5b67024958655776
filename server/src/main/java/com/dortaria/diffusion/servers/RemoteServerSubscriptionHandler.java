package com.dortaria.diffusion.servers;

/**
 * RemoteServerSubscriptionHandler.
 */
public interface RemoteServerSubscriptionHandler {
}
