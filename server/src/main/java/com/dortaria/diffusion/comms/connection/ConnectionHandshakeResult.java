package com.dortaria.diffusion.comms.connection;

/** Skeleton. */
public interface ConnectionHandshakeResult {
}
