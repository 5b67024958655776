/*
 * Measures latency from a timestamp carried in each binary topic value to the moment recordLatency
 * runs, and feeds it into a HistogramRecorder keyed by operation type. When enabled, construction
 * opens latencies.hlog in the persistence directory for appending, writes the log header and
 * schedules a report every period on the background pool. When disabled, no file is opened and the
 * three fields stay null. dispose cancels the schedule, writes one final interval and closes the
 * stream, so it has to be the last call.
 */
package com.dortaria.diffusion.utils.latency;

import com.dortaria.diffusion.api.config.ServerConfig;
import com.dortaria.diffusion.api.internal.topic.OperationType;
import com.dortaria.diffusion.client.topics.details.TopicType;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.server.start.Directories;
import com.dortaria.diffusion.time.SystemTime;
import com.dortaria.diffusion.util.concurrent.threads.CommonThreadPools;
import com.dortaria.diffusion.utils.ConfigurationUtils;
import com.dortaria.diffusion.utils.io.IOUtils;
import com.dortaria.repackaged.picocontainer.Disposable;

import java.io.IOException;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Measures per-operation publication-to-reception latency.
 *
 * Only binary topics are measured; their values must start with an 8 byte
 * timestamp in milliseconds. Latencies are periodically written to a
 * histogram log.
 */
public final class LatencyRecorderImpl implements LatencyRecorder, Disposable {

    private static final Logger LOG = LoggerFactory.getLogger(LatencyRecorderImpl.class);

    /**
     * Read once at class load. It gates recordLatency, while the package constructor takes its own
     * flag.
     */
    public static final boolean ENABLED =
        ConfigurationUtils.getBooleanSystemProperty("diffusion.latency_report");

    /**
     * Reporting interval, default 60,000 ms, so one interval histogram per key is written each
     * minute.
     */
    private static final int PERIOD_MS =
        ConfigurationUtils.getIntegerSystemProperty(
            "diffusion.latency_report.period_ms", 60 * 1000);

    /**
     * Largest latency the histograms are sized for: 60 × 60 × 1000 = 3,600,000 ms.
     */
    private static final int HIGHEST_VALUE =
        ConfigurationUtils.getIntegerSystemProperty(
            "diffusion.latency_report.histogram_max", 60 * 60 * 1000); // 1hr

    /**
     * Three significant digits keeps recorded values to a relative precision of about one part in
     * a thousand.
     */
    private static final int SIGNIFICANT_DIGITS =
        ConfigurationUtils.getIntegerSystemProperty(
            "diffusion.latency_report.histogram_sf", 3);

    private final HistogramRecorder recorder;

    private PrintStream hlogStream;

    private final ScheduledFuture<?> reportTask;

    public LatencyRecorderImpl(
        final ServerConfig serverConfig,
        final Directories directories,
        final CommonThreadPools threadPools)
        throws IOException {
        this(ENABLED,
             PERIOD_MS,
             HIGHEST_VALUE,
             SIGNIFICANT_DIGITS,
             serverConfig.getServerName(),
             directories.resolvePersistenceDirectory().resolve("latencies.hlog"),
             threadPools.getBackgroundThreadPool());
    }

    LatencyRecorderImpl(final boolean enabled,
        final long periodMs,
        final int highestValue,
        final int significantDigits,
        final String serverName,
        final Path hlogPath,
        final ScheduledExecutorService executor)
        throws IOException {
        if (enabled) {

            // Opening with CREATE and APPEND keeps intervals from earlier runs in the file, and
            // each run adds its own header before its intervals.
            this.hlogStream = new PrintStream(
                Files.newOutputStream(hlogPath,
                                             StandardOpenOption.CREATE,
                                             StandardOpenOption.APPEND),
                true,
                StandardCharsets.UTF_8);
            this.recorder = new HistogramRecorder(serverName,
                                                  this.hlogStream,
                                                  highestValue,
                                                  significantDigits);
            // Fixed-rate scheduling with an initial delay of one period, so the first interval is
            // written one period after construction, 60 s with the default.
            this.reportTask = executor.scheduleAtFixedRate(
                this.recorder::report, periodMs, periodMs, TimeUnit.MILLISECONDS);
        }
        else {
            this.hlogStream = null;
            this.recorder = null;
            this.reportTask = null;
        }
    }

    @Override
    public void recordLatency(final OperationType operationType,
        final TopicType topicType,
        final IBytes value) {
        // Checks the static flag rather than whether this instance built a recorder;
        // recordLatencyInternal skips this check.
        if (ENABLED) {
            recordLatencyInternal(operationType, topicType, value);
        }
    }

    long recordLatencyInternal(final OperationType operationType,
                               final TopicType topicType,
                               final IBytes value) {
        // Only binary values are measured; any other topic type records nothing and returns -1.
        if (topicType == TopicType.BINARY) {
            return recordLatency(operationType,
                                 extractTimestampBinary(value));
        }
        else {
            return -1;
        }
    }

    private static long extractTimestampBinary(final IBytes value) {
        // A value shorter than eight bytes yields timestamp 0, so the latency equals the current
        // millisecond clock reading.
        if (value.length() < Long.BYTES) {
            LOG.error("No timestamp encoded in binary value (value too short)");
            return 0L;
        }
        else {
            // Reads the first eight bytes as a big-endian long, which is ByteBuffer's default
            // order; any bytes after them are ignored.
            return ByteBuffer.wrap(value.toByteArrayInternal())
                              .getLong();
        }
    }

    private long recordLatency(final OperationType operationType,
                               final long timestamp) {
        long now = SystemTime.currentTimeMillis();
        // Example: timestamp 1,000,000 and now 1,000,250 give 250 ms, recorded under the operation
        // type's string form.
        long latency = now - timestamp;
        try {
            this.recorder.recordValue(operationType.toString(), latency);
        }
        catch (ArrayIndexOutOfBoundsException e) {
            if (LOG.isErrorEnabled()) {
                LOG.error("Calculated latency ({}-{}={}) out of range: {}",
                          timestamp,
                          now,
                          latency,
                          e.getMessage());
            }
        }

        // Returned even when the value could not be recorded.
        return latency;
    }

    @Override
    public void dispose() {
        if (this.reportTask != null) {
            // cancel(false) lets a report that is already running finish. report synchronises on
            // the recorder while it handles each key, so that run and the final one below never
            // update the same key at once.
            this.reportTask.cancel(false);
        }
        // Trigger reporting immediately so that any history is flushed to disk.
        if (this.recorder != null) {
            // The final report writes values recorded since the last scheduled run before the
            // stream is closed below; doing the two in the other order would lose that interval.
            this.recorder.report();
        }
        IOUtils.closeQuietly(this.hlogStream);
    }
}
