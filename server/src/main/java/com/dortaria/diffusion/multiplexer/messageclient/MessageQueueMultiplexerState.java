package com.dortaria.diffusion.multiplexer.messageclient;

/**
 * SKELETON
 */
public interface MessageQueueMultiplexerState {
}
