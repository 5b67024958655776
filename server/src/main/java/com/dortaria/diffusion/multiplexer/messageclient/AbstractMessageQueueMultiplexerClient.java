package com.dortaria.diffusion.multiplexer.messageclient;

/**
 * SKELETON
 */
public interface AbstractMessageQueueMultiplexerClient<M, C> {
}
