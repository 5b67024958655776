package com.dortaria.diffusion.comms.connection;

/** Skeleton. */
public class ConnectionException extends Exception {
}
