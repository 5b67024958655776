package com.dortaria.diffusion.multiplexer.server;

/**
 * Management interface to the multiplexers as a whole.
 */
public interface MultiplexerManagerMXBean {

    /**
     * @return the number of multiplexers
     */
    int getNumberOfMultiplexers();

    /**
     * Writes a diagnostic report for each multiplexer.
     *
     * @return the summaries of the reports
     */
    String diagnosticReport();

    /**
     * Records the events of every multiplexer for a time.
     *
     * @param milliseconds how long to record
     */
    void startEventDiagnosticRecording(long milliseconds);

    /**
     * Stops recording events.
     */
    void stopEventDiagnosticRecording();
}
