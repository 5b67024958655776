package com.dortaria.diffusion.multiplexer.server;

import com.dortaria.diffusion.time.SystemTime;

import java.util.concurrent.TimeUnit;

import net.jcip.annotations.NotThreadSafe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Detects jumps of the wall clock between periodic checks by comparing it with the monotonic
 * clock, and logs them.
 */
@NotThreadSafe
final class ClockJumpDetector {

    private static final Logger LOG = LoggerFactory.getLogger(ClockJumpDetector.class);

    private final long thePeriodMillis;
    private long theWallMillis;
    private long theNanos;

    /**
     * Constructor.
     *
     * @param periodMillis the period of the checks; differences smaller than this are ignored
     */
    ClockJumpDetector(long periodMillis) {
        thePeriodMillis = periodMillis;
        reset();
    }

    /**
     * Records the current times for the next check.
     */
    void reset() {
        theWallMillis = SystemTime.currentTimeMillis();
        theNanos = System.nanoTime();
    }

    /**
     * Logs a warning if the wall clock has moved differently from the monotonic clock since the
     * last reset by more than the period.
     */
    void check() {
        final long wallElapsed = SystemTime.currentTimeMillis() - theWallMillis;
        final long elapsed = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - theNanos);
        final long jump = wallElapsed - elapsed;
        if (Math.abs(jump) > thePeriodMillis) {
            LOG.warn("System clock jumped by {} ms while {} ms elapsed", jump, elapsed);
        }
    }
}
