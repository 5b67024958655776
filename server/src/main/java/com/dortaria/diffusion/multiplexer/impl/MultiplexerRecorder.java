package com.dortaria.diffusion.multiplexer.impl;

import com.dortaria.diffusion.time.SystemTime;

/**
 * Counts the work of a multiplexer thread, cycle by cycle, and reports cycles slower than a
 * threshold. Only the multiplexer thread writes; other threads may read the counts.
 */
public class MultiplexerRecorder {

    private final MultiplexerReporter reporter;
    private final long timeThreshold;
    private volatile long cycle;
    private volatile long eventsProcessed;
    private volatile long clientsProcessed;
    private volatile long idleCycles;
    private volatile long lastTime;
    private long cycleStart;

    /**
     * Constructor.
     *
     * @param reporter told of slow cycles
     * @param timeThreshold the longest cycle, in milliseconds, that is not reported; 0 or less
     *        reports none
     */
    public MultiplexerRecorder(MultiplexerReporter reporter, long timeThreshold) {
        this.reporter = reporter;
        this.timeThreshold = timeThreshold;
    }

    /**
     * Starts a cycle.
     *
     * @return the time in milliseconds
     */
    public final long startCycle() {
        final long now = SystemTime.currentTimeMillis();
        cycleStart = now;
        lastTime = now;
        cycle++;
        return now;
    }

    /**
     * Counts an event run.
     */
    public final void eventProcessed() {
        eventsProcessed++;
    }

    /**
     * Counts a client processed.
     */
    public final void clientProcessed() {
        clientsProcessed++;
    }

    /**
     * Ends a cycle, reporting it if it was slow.
     *
     * @param idle true if the cycle did no work
     */
    public final void endCycle(boolean idle) {
        final long now = SystemTime.currentTimeMillis();
        lastTime = now;
        if (idle) {
            idleCycles++;
        }
        final long duration = now - cycleStart;
        if (timeThreshold > 0 && duration > timeThreshold) {
            reporter.latencyExceeded(cycle, duration, timeThreshold);
        }
    }

    /**
     * @return the time in milliseconds last read by the recorder
     */
    public final long getLastTime() {
        return lastTime;
    }

    /**
     * @return the number of cycles started
     */
    public final long getCycle() {
        return cycle;
    }

    /**
     * @return the number of events run
     */
    public final long getEventsProcessed() {
        return eventsProcessed;
    }

    /**
     * @return the number of clients processed
     */
    public final long getClientsProcessed() {
        return clientsProcessed;
    }

    /**
     * @return the number of cycles that did no work
     */
    public final long getIdleCycles() {
        return idleCycles;
    }

    /**
     * @return the latency threshold in milliseconds
     */
    public final long getTimeThreshold() {
        return timeThreshold;
    }
}
