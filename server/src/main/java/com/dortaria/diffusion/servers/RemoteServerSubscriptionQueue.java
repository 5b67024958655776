package com.dortaria.diffusion.servers;

/**
 * RemoteServerSubscriptionQueue.
 */
public interface RemoteServerSubscriptionQueue {
}
