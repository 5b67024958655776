package com.dortaria.diffusion.multiplexer.server;

/**
 * What a progress monitor observes of a multiplexer.
 */
public interface MultiplexerMonitorView {

    /**
     * @return the multiplexer's thread
     */
    Thread getMultiplexerThread();

    /**
     * @return the number of cycles completed
     */
    long getCurrentCycle();

    /**
     * @return the number of events processed
     */
    long getEventsProcessed();

    /**
     * @return the number of client processing operations
     */
    long getClientsProcessed();

    /**
     * @return the number of cycles that found no work
     */
    long getIdleCycles();

    /**
     * @return the number of events waiting
     */
    int getEventQueueSize();
}
