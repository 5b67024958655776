package com.dortaria.diffusion.multiplexer.server;

import com.dortaria.diffusion.multiplexer.MultiplexerEvent;

/**
 * An event sent to every multiplexer.
 */
@FunctionalInterface
public interface BroadcastMultiplexerEvent extends MultiplexerEvent<ServerMultiplexerState> {
}
