package com.dortaria.diffusion.dispatcher;

/**
 * Hands events, in the order they are put, to whatever processes them.
 *
 * @param <E> the event type
 */
public interface Dispatcher<E> {

    /**
     * Puts an event to be dispatched after those put before it.
     *
     * @param event the event
     */
    void put(E event);
}
