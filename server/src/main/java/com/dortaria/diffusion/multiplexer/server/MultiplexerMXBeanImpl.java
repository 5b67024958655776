/*
 * Exposes one multiplexer for management by delegating to it. The getters read either the
 * multiplexer or the values given to the constructor. The diagnostic report is built by evaluating
 * a function against the multiplexer's state. Event recording is started and stopped by the
 * multiplexer itself.
 */
package com.dortaria.diffusion.multiplexer.server;

import net.jcip.annotations.ThreadSafe;

/**
 * The management bean of a multiplexer.
 */
@ThreadSafe
final class MultiplexerMXBeanImpl implements MultiplexerMXBean {

    private final ServerMultiplexerImpl theMultiplexer;
    /**
     * Only reported back through getLatencyWarningTime; this bean does not compare cycle times
     * with it.
     */
    private final long theLatencyWarningTime;
    private final MultiplexerDiagnostics theDiagnostics;

    /**
     * Constructor.
     *
     * @param multiplexer the multiplexer
     * @param latencyWarningTime the cycle time in milliseconds above which warnings are logged
     * @param diagnostics writes diagnostic reports
     */
    MultiplexerMXBeanImpl(
        ServerMultiplexerImpl multiplexer,
        long latencyWarningTime,
        MultiplexerDiagnostics diagnostics) {
        theMultiplexer = multiplexer;
        theLatencyWarningTime = latencyWarningTime;
        theDiagnostics = diagnostics;
    }

    @Override
    public String getName() {
        return theMultiplexer.toString();
    }

    @Override
    public int getNumberOfClients() {
        return theMultiplexer.getNumberOfClients();
    }

    @Override
    public long getLatencyWarningTime() {
        return theLatencyWarningTime;
    }

    @Override
    public int getPendingEvents() {
        return theMultiplexer.getEventQueueSize();
    }

    @Override
    public String diagnosticReport() {
        // The state is cast because createReport accepts only ServerMultiplexerStateImpl, and the
        // one-argument form leaves pending session unregistrations pending.
        return theMultiplexer.evaluate(state -> theDiagnostics.createReport((ServerMultiplexerStateImpl) state));
    }

    @Override
    public void startEventDiagnosticRecording(long duration) {
        theMultiplexer.startEventRecording(duration);
    }

    @Override
    public void stopEventDiagnosticRecording() {
        theMultiplexer.endEventRecording();
    }
}
