package com.dortaria.diffusion.multiplexer;

/**
 * An event that is told when it will not be handled because its multiplexer has stopped.
 *
 * @param <S> the type of multiplexer state the event needs
 */
public interface CancellableMultiplexerEvent<S> extends MultiplexerEvent<S> {

    /**
     * Called instead of {@link #handleEvent} if the event is never handled.
     */
    void cancel();
}
