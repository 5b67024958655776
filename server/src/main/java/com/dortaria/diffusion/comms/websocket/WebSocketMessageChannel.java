package com.dortaria.diffusion.comms.websocket;

/** Skeleton. */
public class WebSocketMessageChannel {
}
