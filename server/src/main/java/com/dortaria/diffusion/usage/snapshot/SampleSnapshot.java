package com.dortaria.diffusion.usage.snapshot;

import java.util.Map;
import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * The metric samples taken at one time: details as text and counts as
 * numbers, by sample name.
 */
@Immutable
public final class SampleSnapshot {

    private final long snapshotNumber;
    private final long snapshotTime;
    private final SampleSnapshotType sampleSnapshotType;
    private final Map<String, String> details;
    private final Map<String, Long> samples;

    /**
     * Constructor.
     *
     * @param snapshotNumber the number of the snapshot in the run
     * @param snapshotTime the time of the snapshot, in milliseconds
     * @param sampleSnapshotType when the snapshot was taken
     * @param details the text samples, by name
     * @param samples the numeric samples, by name
     */
    public SampleSnapshot(
        long snapshotNumber,
        long snapshotTime,
        SampleSnapshotType sampleSnapshotType,
        Map<String, String> details,
        Map<String, Long> samples) {
        this.snapshotNumber = snapshotNumber;
        this.snapshotTime = snapshotTime;
        this.sampleSnapshotType = Objects.requireNonNull(sampleSnapshotType);
        this.details = Map.copyOf(details);
        this.samples = Map.copyOf(samples);
    }

    /**
     * @return the number of the snapshot in the run
     */
    public long getSnapshotNumber() {
        return snapshotNumber;
    }

    /**
     * @return the time of the snapshot, in milliseconds
     */
    public long getSnapshotTime() {
        return snapshotTime;
    }

    /**
     * @return when the snapshot was taken
     */
    public SampleSnapshotType getSampleSnapshotType() {
        return sampleSnapshotType;
    }

    /**
     * @return the text samples, by name
     */
    public Map<String, String> getDetails() {
        return details;
    }

    /**
     * @return the numeric samples, by name
     */
    public Map<String, Long> getSamples() {
        return samples;
    }

    @Override
    public String toString() {
        return "SampleSnapshot[" + sampleSnapshotType + " " + snapshotNumber + " " + details + " " + samples + "]";
    }
}
