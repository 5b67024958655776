package com.dortaria.diffusion.comms.websocket;

/** Skeleton. */
public class AbstractWebSocketFrameDecoder<T, U> {
}
