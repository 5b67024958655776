/*
 * Keeps one HdrHistogram Recorder per string key and, on each report, pulls every recorder's
 * interval histogram, tags it with its key and hands it to a consumer, by default the histogram
 * log writer. Recording goes through the concurrent map without taking this object's lock.
 * Reporting holds that lock, so only one reporter at a time updates the recycle bin of
 * last-reported histograms. The log header is written once in the constructor, so interval
 * histograms always follow it.
 */
package com.dortaria.diffusion.utils.latency;

import com.dortaria.diffusion.time.SystemTime;

import java.io.PrintStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

import org.HdrHistogram.Histogram;
import org.HdrHistogram.HistogramLogWriter;
import org.HdrHistogram.Recorder;

/**
 * Records values into per-key HdrHistogram recorders, created on demand, and
 * writes their interval histograms to a histogram log when reported.
 */
@ThreadSafe
final class HistogramRecorder {
    private final int highestValue;
    
    private final int significantDigits;
    
    private final HistogramLogWriter logWriter;

    /**
     * computeIfAbsent on this concurrent map makes concurrent first records for one key share a
     * single Recorder.
     */
    private final Map<String, Recorder> recorders =
        new ConcurrentHashMap<>();

    /**
     * Holds, per key, the histogram reported last time; getIntervalHistogram resets and refills it
     * on the next report instead of allocating a new one.
     */
    @GuardedBy("this")
    private final Map<String, Histogram> recycleBin = new HashMap<>();

    HistogramRecorder(String serverName, PrintStream hlogStream,
                      int highestTrackableValue, int significantValueDigits) {
        highestValue = highestTrackableValue;
        significantDigits = significantValueDigits;
        logWriter = new HistogramLogWriter(hlogStream);
        logWriter.outputComment("Latency log for Diffusion server "
                                    + serverName);
        logWriter.outputLogFormatVersion();
        long start = SystemTime.currentTimeMillis();
        logWriter.outputStartTime(start);
        logWriter.outputLegend();
    }

    void recordValue(String key, long latency) {
        // Values the histogram cannot hold, such as negative ones, make recordValue throw
        // ArrayIndexOutOfBoundsException to the caller.
        Recorder recorder = this.recorders.computeIfAbsent(key, k -> new Recorder(this.highestValue, this.significantDigits));
        recorder.recordValue(latency);
    }

    void report() {
        report(this.logWriter::outputIntervalHistogram);
    }

    /**
     * Covers every key seen so far; a key whose recorder got no values since the previous report
     * still yields an empty interval histogram.
     */
    void report(final Consumer<Histogram> reporter) {
        this.recorders.entrySet().forEach(e -> {
            Recorder recorder = e.getValue();
            synchronized (this) {
                this.recycleBin.compute(e.getKey(), (k, recycled) -> {
                    // The previous interval histogram is reused for the next interval
                    Histogram interval =
                        recorder.getIntervalHistogram(recycled);

                    interval.setTag(k);
                    // The consumer runs under the lock, and the same histogram is refilled on the
                    // next report, so the consumer has to finish with it before returning rather
                    // than keep it.
                    reporter.accept(interval);

                    return interval;
                });
            }
        });
    }
}
