/*
 * Turns each slow-cycle report from a multiplexer recorder into one warning log line, tagged with
 * the current thread's name; it holds no state, so the one shared instance can serve any number of
 * multiplexers.
 */
package com.dortaria.diffusion.multiplexer.impl;

import net.jcip.annotations.Immutable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Logs slow multiplexer cycles as warnings.
 */
@Immutable
public final class LoggingMultiplexerReporter implements MultiplexerReporter {

    /**
     * The instance.
     */
    public static final LoggingMultiplexerReporter INSTANCE = new LoggingMultiplexerReporter();

    private static final Logger LOG = LoggerFactory.getLogger(LoggingMultiplexerReporter.class);

    /**
     * Private so that INSTANCE is the only instance.
     */
    private LoggingMultiplexerReporter() {
    }

    @Override
    public void slowCycle(long cycle, long durationMillis, int events, int clients) {
        // The recorder reports from the thread ending the cycle, which LockFreeMultiplexer names
        // after its multiplexer, so the name shows which multiplexer was slow.
        LOG.warn("{}: cycle {} took {} ms to process {} events and {} clients",
            Thread.currentThread().getName(), cycle, durationMillis, events, clients);
    }
}
