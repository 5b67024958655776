package com.dortaria.diffusion.comms.connection.request;

/** Skeleton. */
public class ConnectionRequest {
}
