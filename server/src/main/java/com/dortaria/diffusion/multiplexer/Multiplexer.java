package com.dortaria.diffusion.multiplexer;

import com.dortaria.diffusion.multiplexer.server.ServerMultiplexerState;

/**
 * A single thread that owns some state and handles events that read or change it.
 */
public interface Multiplexer {

    /**
     * Queues an event for the multiplexer's thread. The server's multiplexers hold server state.
     *
     * @param event the event
     */
    void enqueueEvent(MultiplexerEvent<ServerMultiplexerState> event);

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
