package com.dortaria.diffusion.multiplexer.messageclient;

/**
 * SKELETON
 */
public interface RecipientMultiplexerState {
}
