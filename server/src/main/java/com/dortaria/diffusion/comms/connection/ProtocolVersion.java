package com.dortaria.diffusion.comms.connection;

/** Skeleton. */
public class ProtocolVersion {
}
