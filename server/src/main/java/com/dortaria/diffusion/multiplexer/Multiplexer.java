package com.dortaria.diffusion.multiplexer;

/**
 * A single thread that owns some state and handles events that read or change it.
 *
 * @param <S> the type of the state
 */
public interface Multiplexer<S> {

    /**
     * Queues an event for the multiplexer's thread.
     *
     * @param event the event
     */
    void enqueueEvent(MultiplexerEvent<? super S> event);

    /**
     * @return true if the calling thread is the multiplexer's thread
     */
    boolean isMultiplexerThread();

    /**
     * Runs a task outside the multiplexer's thread: at once if the caller is not the multiplexer
     * thread, otherwise in another thread.
     *
     * @param runnable the task
     */
    void dispatchInNonMultiplexerThread(Runnable runnable);
}
