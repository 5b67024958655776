package com.dortaria.diffusion.comms.websocket;

/** Skeleton. */
public enum WebSocketConstants {
    ;
}
