package com.dortaria.diffusion.multiplexer.server;

import com.dortaria.diffusion.logs.i18n.I18nLogger;

import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;

/**
 * The management bean of one multiplexer.
 */
@ThreadSafe
final class MultiplexerMXBeanImpl implements MultiplexerMXBean {

    private static final Logger LOG = I18nLogger.getLogger(MultiplexerMXBeanImpl.class);

    private final ServerMultiplexerImpl multiplexer;
    private final long latencyThreshold;
    private final MultiplexerDiagnostics diagnosticReporter;

    /**
     * Constructor.
     *
     * @param multiplexer the multiplexer
     * @param latencyThreshold the latency warning threshold in milliseconds
     * @param diagnosticReporter writes diagnostic reports
     */
    MultiplexerMXBeanImpl(
        ServerMultiplexerImpl multiplexer,
        long latencyThreshold,
        MultiplexerDiagnostics diagnosticReporter) {
        this.multiplexer = multiplexer;
        this.latencyThreshold = latencyThreshold;
        this.diagnosticReporter = diagnosticReporter;
    }

    @Override
    public String getName() {
        return multiplexer.toString();
    }

    @Override
    public int getNumberOfClients() {
        return multiplexer.getNumberOfClients();
    }

    @Override
    public long getLatencyWarningTime() {
        return latencyThreshold;
    }

    @Override
    public int getPendingEvents() {
        return multiplexer.getEventQueueSize();
    }

    @Override
    public String diagnosticReport() {
        try {
            return multiplexer.evaluate(s -> diagnosticReporter.createReport((ServerMultiplexerStateImpl) s));
        }
        catch (MultiplexerBlockedException | MultiplexerStoppedException e) {
            LOG.warn("MULTIPLEXER_DIAGNOSTICS_FAILURE", multiplexer, e);
            return e.toString();
        }
    }

    @Override
    public void startEventDiagnosticRecording(long duration) {
        multiplexer.startEventRecording(duration);
    }

    @Override
    public void stopEventDiagnosticRecording() {
        multiplexer.endEventRecording();
    }
}
