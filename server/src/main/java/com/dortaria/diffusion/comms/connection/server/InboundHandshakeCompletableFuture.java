package com.dortaria.diffusion.comms.connection.server;

/** Skeleton. */
public class InboundHandshakeCompletableFuture {
}
