package com.dortaria.diffusion.comms.connection.server.response;

/** Skeleton. */
public class ConnectionResponseSerialiser {
}
