package com.dortaria.diffusion.timer;

import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.time.SystemTime;

import net.jcip.annotations.NotThreadSafe;

import org.slf4j.Logger;

/**
 * Logs latency samples provided via the {@link #recordTime(long)} method.
 * Works out min, max and mean values and logs at a regular interval.
 */
@NotThreadSafe
public final class LatencyLogger {

    private static final Logger LOG = I18nLogger.getLogger(LatencyLogger.class);

    /**
     * Period for the logger.
     */
    private static final long LOG_PERIOD =
            Long.getLong("diffusion.latency_logger.period.millis", 30_000L);

    private final String name;
    private long lastResetTime;
    private long sampleSum;
    private long sampleCount;
    private long max;
    private long min;

    /**
     * Constructor.
     *
     * @param name a name for the logger
     */
    public LatencyLogger(String name) {
        this.name = name;
        lastResetTime = SystemTime.currentTimeMillis();
        sampleSum = 0;
        sampleCount = 0;
        // These sentinels let the first sample become both max and min.
        max = Long.MIN_VALUE;
        min = Long.MAX_VALUE;
    }

    /**
     * Record a sample.
     *
     * @param elapsedTime time taken
     */
    public void recordTime(long elapsedTime) {

        // Negative samples are dropped entirely, so they affect none of the statistics.
        if (elapsedTime < 0) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("{} did not record sample because time was {}ms.", name, elapsedTime);
            }
            return;
        }
        max = Math.max(max, elapsedTime);
        min = Math.min(min, elapsedTime);
        sampleSum += elapsedTime;
        ++sampleCount;

        // Logging happens only when a sample arrives. With no samples, nothing is logged, however
        // long the period runs.
        if (lastReset() > LOG_PERIOD) {
            printLog();
            // Reset comes after printing, because printLog reads the counters and lastResetTime.
            reset();
        }
    }

    /**
     * Responsible for resetting all state.
     */
    private void reset() {
        sampleSum = 0;
        sampleCount = 0;
        max = Long.MIN_VALUE;
        min = Long.MAX_VALUE;
        lastResetTime = SystemTime.currentTimeMillis();
    }

    /**
     * Compute time since last reset.
     * @return lastReset in milliseconds compared to current time.
     */
    private long lastReset() {
        return SystemTime.currentTimeMillis() - lastResetTime;
    }

    /**
     * Print log data.
     */
    private void printLog() {
        if (LOG.isInfoEnabled()) {
            LOG.info(
                "{}: {} samples in previous {} ms: min: {} ms, max: {} ms, mean: {} ms.",
                name,
                sampleCount,
                lastReset(),
                min,
                max,
                sampleSum / sampleCount);
        }
    }
}
