package com.dortaria.diffusion.usage.snapshot;

import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * A model object for collecting usage snapshots from Diffusion
 */
@Immutable
public final class CollectedUsageSnapshot {

    /**
     * All fields are final and have no setters. The UsageSnapshot is held by reference, so its own
     * state is not frozen by this class.
     */
    private final String collectorLicenceUuid;
    private final String collectorInstanceIdentifier;
    private final long collectorInstanceStartTime;
    private final String collectorServerName;
    private final long collectedNumber;
    private final long collectedTime;
    private final UsageSnapshot collectedUsageSnapshot;
    /**
     * The format version is held as a byte, so it ranges from -128 to 127.
     */
    private final byte version;

    /**
     * Creates new CollectedUsageSnapshot from a collection of details
     *
     * @param collectorLicenceUuid      The UUID of the Diffusion Licence
     * @param collectorInstanceIdentifier Identifier of the collector instance
     * @param collectorInstanceStartTime  The time that this collector instance was started
     * @param collectorServerName           The main server name assigned to this collector instance
     * @param collectedNumber           The number assigned to the Snapshot relative to the collectorInstanceIdentifier value
     * @param collectedTime             The time the snapshot was gathered
     * @param collectedUsageSnapshot    The usage snapshot data object to be collected
     * @param version                   The version of the format that represents this data
     */
    public CollectedUsageSnapshot(
            String collectorLicenceUuid,
            String collectorInstanceIdentifier,
            long collectorInstanceStartTime,
            String collectorServerName,
            long collectedNumber,
            long collectedTime,
            UsageSnapshot collectedUsageSnapshot,
            byte version) {
        // The three strings and the snapshot must be non-null; a null fails construction with
        // NullPointerException, so these getters never return null.
        this.collectorLicenceUuid = Objects.requireNonNull(collectorLicenceUuid);
        this.collectorInstanceIdentifier = Objects.requireNonNull(collectorInstanceIdentifier);
        // Numeric fields are not checked, so zero or negative times and numbers are accepted as
        // given.
        this.collectorInstanceStartTime = collectorInstanceStartTime;
        this.collectorServerName = Objects.requireNonNull(collectorServerName);
        this.collectedNumber = collectedNumber;
        this.collectedTime = collectedTime;
        this.collectedUsageSnapshot = Objects.requireNonNull(collectedUsageSnapshot);
        this.version = version;
    }

    public String getCollectorLicenceUuid() {
        return collectorLicenceUuid;
    }

    public String getCollectorInstanceIdentifier() {
        return collectorInstanceIdentifier;
    }

    public long getCollectorInstanceStartTime() {
        return collectorInstanceStartTime;
    }

    public String getCollectorServerName() {
        return collectorServerName;
    }

    public long getCollectedNumber() {
        return collectedNumber;
    }

    public long getCollectedTime() {
        return collectedTime;
    }

    public UsageSnapshot getCollectedUsageSnapshot() {
        return collectedUsageSnapshot;
    }

    public byte getVersion() {
        return version;
    }

    @Override
    public String toString() {
        return "CollectedUsageSnapshot{" +
                "collectorLicenceUuid='" + collectorLicenceUuid + '\'' +
                ", collectorInstanceIdentifier='" + collectorInstanceIdentifier + '\'' +
                ", collectorInstanceStartTime=" + collectorInstanceStartTime +
                ", collectorServerName='" + collectorServerName + '\'' +
                ", collectedNumber=" + collectedNumber +
                ", collectedTime=" + collectedTime +
                ", collectedUsageSnapshot=" + collectedUsageSnapshot +
                ", version=" + version +
                '}';
    }
}
