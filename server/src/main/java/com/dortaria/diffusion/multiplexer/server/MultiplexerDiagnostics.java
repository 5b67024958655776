package com.dortaria.diffusion.multiplexer.server;

/**
 * Writes diagnostic reports of the state of multiplexers.
 */
public interface MultiplexerDiagnostics {

    /**
     * Writes a report. Must be called in the multiplexer's thread.
     *
     * @param state the state of the multiplexer
     * @param completeSessionUnregistration whether to finish pending session unregistrations
     *        first
     * @return a summary of the report, or of why it failed
     */
    String createReport(ServerMultiplexerStateImpl state, boolean completeSessionUnregistration);

    /**
     * Writes a report of the state as it is, with pending unregistrations left pending.
     *
     * @param state the state of the multiplexer
     * @return a summary of the report, or of why it failed
     */
    default String createReport(ServerMultiplexerStateImpl state) {
        return createReport(state, false);
    }
}
