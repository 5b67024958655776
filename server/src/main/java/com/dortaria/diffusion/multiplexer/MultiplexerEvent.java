package com.dortaria.diffusion.multiplexer;

/**
 * An event that a multiplexer handles in its own thread.
 *
 * @param <S> the type of multiplexer state the event needs
 */
@FunctionalInterface
public interface MultiplexerEvent<S> {

    /**
     * Handles the event.
     *
     * @param state the multiplexer's state
     */
    void handleEvent(S state);
}
