package com.dortaria.diffusion.comms.connection.response;

/** Skeleton. */
public interface ProtocolNegotiator {
}
