package com.dortaria.diffusion.multiplexer.impl;

import com.dortaria.diffusion.logs.i18n.I18nLogger;

import org.slf4j.Logger;

/**
 * Logs a warning for each slow multiplexer cycle.
 */
public enum LoggingMultiplexerReporter implements MultiplexerReporter {
    /** The only instance. */
    INSTANCE;

    private static final Logger LOG = I18nLogger.getLogger(LoggingMultiplexerReporter.class);

    @Override
    public void latencyExceeded(long cycle, long durationMillis, long thresholdMillis) {
        LOG.warn("MULTIPLEXER_LATENCY_WARNING", Thread.currentThread().getName(), cycle, durationMillis, thresholdMillis);
    }
}
