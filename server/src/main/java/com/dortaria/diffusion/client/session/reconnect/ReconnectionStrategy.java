package com.dortaria.diffusion.client.session.reconnect;

/** Skeleton. */
public interface ReconnectionStrategy {
}
