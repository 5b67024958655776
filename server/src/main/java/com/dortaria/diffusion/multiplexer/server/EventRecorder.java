package com.dortaria.diffusion.multiplexer.server;

import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.multiplexer.MultiplexerEvent;

import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import net.jcip.annotations.NotThreadSafe;

import org.slf4j.Logger;

/**
 * Records the time spent in multiplexer events for a period, by class of event, and logs the
 * totals when the recording ends.
 */
@NotThreadSafe
final class EventRecorder {

    private static final Logger LOG = I18nLogger.getLogger(EventRecorder.class);

    private final Map<Class<?>, long[]> timings = new HashMap<>();
    private boolean recording;
    private long endTime;

    /**
     * @return true while recording
     */
    boolean isRecording() {
        return recording;
    }

    /**
     * Starts recording, or moves the end of the current recording.
     *
     * @param now the time in milliseconds
     * @param duration the duration in milliseconds
     */
    void start(long now, long duration) {
        recording = true;
        endTime = now + duration;
    }

    /**
     * Ends the recording and logs it.
     *
     * @param now the time in milliseconds
     */
    void end(long now) {
        if (!recording) {
            return;
        }
        recording = false;
        LOG.info(
            "MULTIPLEXER_EVENT_RECORDING",
            Thread.currentThread().getName(),
            timings.entrySet().stream()
                .sorted((a, b) -> Long.compare(b.getValue()[1], a.getValue()[1]))
                .map(e -> String.format("%n  %s: %d events, %d ns", e.getKey().getName(), e.getValue()[0], e.getValue()[1]))
                .collect(Collectors.joining()));
        timings.clear();
    }

    /**
     * Ends the recording if its time has passed.
     *
     * @param now the time in milliseconds
     */
    void endIfFinished(long now) {
        if (recording && now >= endTime) {
            end(now);
        }
    }

    /**
     * Records an event.
     *
     * @param event the event
     * @param nanos the time it took
     */
    void recordEvent(MultiplexerEvent<?> event, long nanos) {
        final long[] t = timings.computeIfAbsent(event.getClass(), c -> new long[2]);
        t[0]++;
        t[1] += nanos;
    }
}
