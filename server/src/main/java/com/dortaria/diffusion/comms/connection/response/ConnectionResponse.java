package com.dortaria.diffusion.comms.connection.response;

/** Skeleton. */
public class ConnectionResponse {
}
