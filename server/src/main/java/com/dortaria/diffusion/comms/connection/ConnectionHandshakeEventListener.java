package com.dortaria.diffusion.comms.connection;

/** Skeleton. */
public enum ConnectionHandshakeEventListener {
    ;
}
