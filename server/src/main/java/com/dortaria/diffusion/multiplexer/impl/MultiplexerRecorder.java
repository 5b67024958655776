package com.dortaria.diffusion.multiplexer.impl;

import net.jcip.annotations.ThreadSafe;

/**
 * Records the progress of a multiplexer's cycles. Written only by the multiplexer's thread and
 * readable by others, such as progress monitors.
 */
@ThreadSafe
public class MultiplexerRecorder {

    private final MultiplexerReporter theReporter;
    private final long theTimeThreshold;
    private volatile long theLastTime;
    private volatile long theCycle;
    private volatile long theEventsProcessed;
    private volatile long theClientsProcessed;
    private volatile long theIdleCycles;
    private long theCycleStart;
    private int theCycleEvents;
    private int theCycleClients;

    /**
     * Constructor.
     *
     * @param reporter told of slow cycles
     * @param timeThreshold the duration in milliseconds above which a cycle is slow; no cycle is
     *        reported if not positive
     */
    public MultiplexerRecorder(MultiplexerReporter reporter, long timeThreshold) {
        theReporter = reporter;
        theTimeThreshold = timeThreshold;
    }

    /**
     * Starts a cycle.
     *
     * @param now the current time in milliseconds
     */
    public final void startCycle(long now) {
        theLastTime = now;
        theCycleStart = now;
        theCycleEvents = 0;
        theCycleClients = 0;
    }

    /**
     * @param count the number of events processed in this cycle so far
     */
    public final void eventsProcessed(int count) {
        theCycleEvents += count;
        theEventsProcessed += count;
    }

    /**
     * @param count the number of clients processed in this cycle so far
     */
    public final void clientsProcessed(int count) {
        theCycleClients += count;
        theClientsProcessed += count;
    }

    /**
     * Ends a cycle, reporting it if it was slow.
     *
     * @param now the current time in milliseconds
     */
    public final void endCycle(long now) {
        theLastTime = now;
        theCycle++;
        if (theCycleEvents == 0 && theCycleClients == 0) {
            theIdleCycles++;
        }
        final long duration = now - theCycleStart;
        if (theTimeThreshold > 0 && duration > theTimeThreshold) {
            theReporter.slowCycle(theCycle, duration, theCycleEvents, theCycleClients);
        }
    }

    /**
     * @return the time the last cycle started or ended, in milliseconds
     */
    public final long getLastTime() {
        return theLastTime;
    }

    /**
     * @return the number of cycles completed
     */
    public final long getCycle() {
        return theCycle;
    }

    /**
     * @return the number of events processed
     */
    public final long getEventsProcessed() {
        return theEventsProcessed;
    }

    /**
     * @return the number of client processing operations
     */
    public final long getClientsProcessed() {
        return theClientsProcessed;
    }

    /**
     * @return the number of cycles that found no work
     */
    public final long getIdleCycles() {
        return theIdleCycles;
    }
}
