package com.dortaria.diffusion.comms.websocket;

/** Skeleton. */
public interface AbstractWebSocketFrameCodec<T, U, V> {
}
