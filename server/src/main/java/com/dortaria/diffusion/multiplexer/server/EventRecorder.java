package com.dortaria.diffusion.multiplexer.server;

import com.dortaria.diffusion.multiplexer.MultiplexerEvent;
import com.dortaria.diffusion.multiplexer.MultiplexerState;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import net.jcip.annotations.NotThreadSafe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Records the time a multiplexer spends on each class of event for a period, then logs a summary
 * with the classes that took longest first. Used only in the multiplexer thread.
 */
@NotThreadSafe
final class EventRecorder {

    private static final Logger LOG = LoggerFactory.getLogger(EventRecorder.class);

    private final Map<Class<?>, long[]> theTimes = new HashMap<>();
    private boolean isRecording;
    private long theStart;
    private long theEnd;

    /**
     * Starts recording, or changes the end of the current recording.
     *
     * @param now the current time in milliseconds
     * @param duration how long to record, in milliseconds
     */
    void start(long now, long duration) {
        if (!isRecording) {
            isRecording = true;
            theStart = now;
            theTimes.clear();
        }
        theEnd = now + duration;
    }

    /**
     * Ends the recording if its time is up.
     *
     * @param now the current time in milliseconds
     */
    void endIfFinished(long now) {
        if (isRecording && now >= theEnd) {
            end(now);
        }
    }

    /**
     * Ends the recording and logs its summary.
     *
     * @param now the current time in milliseconds
     */
    void end(long now) {
        if (!isRecording) {
            return;
        }
        isRecording = false;
        final StringBuilder sb = new StringBuilder();
        theTimes.entrySet().stream()
            .sorted(Comparator.comparingLong((Map.Entry<Class<?>, long[]> e) -> e.getValue()[1]).reversed())
            .forEach(e -> sb.append(String.format("%n  %s: %d events, %d us total, %d us maximum",
                e.getKey().getName(),
                e.getValue()[0],
                TimeUnit.NANOSECONDS.toMicros(e.getValue()[1]),
                TimeUnit.NANOSECONDS.toMicros(e.getValue()[2]))));
        LOG.info("{}: events recorded over {} ms:{}", Thread.currentThread().getName(), now - theStart, sb);
        theTimes.clear();
    }

    /**
     * @return true if recording
     */
    boolean isRecording() {
        return isRecording;
    }

    /**
     * Records the time an event took.
     *
     * @param event the event
     * @param nanos the time in nanoseconds
     */
    void recordEvent(MultiplexerEvent<MultiplexerState> event, long nanos) {
        final long[] times = theTimes.computeIfAbsent(event.getClass(), c -> new long[3]);
        times[0]++;
        times[1] += nanos;
        times[2] = Math.max(times[2], nanos);
    }
}
