package com.dortaria.diffusion.comms.connection.request;

/** Skeleton. */
public interface ConnectOrReconnectRequest {
}
