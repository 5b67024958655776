package com.dortaria.diffusion.usage.snapshot;

import com.dortaria.diffusion.usage.UsageType;

import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * A sample snapshot of a usage instance, with the identity of the instance
 * and its licence.
 */
@Immutable
public final class UsageSnapshot {

    private final UsageType usageType;
    private final String licenceUuid;
    private final String instanceIdentifier;
    private final long instanceStartTime;
    private final String serverName;
    private final SampleSnapshot sampleSnapshot;

    /**
     * Constructor.
     *
     * @param usageType the usage type of the instance
     * @param licenceUuid the identifier of the instance's licence
     * @param instanceIdentifier the identifier of the instance
     * @param instanceStartTime the start time of the instance, in milliseconds
     * @param serverName the server name of the instance
     * @param sampleSnapshot the samples
     */
    public UsageSnapshot(
        UsageType usageType,
        String licenceUuid,
        String instanceIdentifier,
        long instanceStartTime,
        String serverName,
        SampleSnapshot sampleSnapshot) {
        this.usageType = Objects.requireNonNull(usageType);
        this.licenceUuid = Objects.requireNonNull(licenceUuid);
        this.instanceIdentifier = Objects.requireNonNull(instanceIdentifier);
        this.instanceStartTime = instanceStartTime;
        this.serverName = Objects.requireNonNull(serverName);
        this.sampleSnapshot = Objects.requireNonNull(sampleSnapshot);
    }

    /**
     * @return the usage type of the instance
     */
    public UsageType getUsageType() {
        return usageType;
    }

    /**
     * @return the identifier of the instance's licence
     */
    public String getLicenceUuid() {
        return licenceUuid;
    }

    /**
     * @return the identifier of the instance
     */
    public String getInstanceIdentifier() {
        return instanceIdentifier;
    }

    /**
     * @return the start time of the instance, in milliseconds
     */
    public long getInstanceStartTime() {
        return instanceStartTime;
    }

    /**
     * @return the server name of the instance
     */
    public String getServerName() {
        return serverName;
    }

    /**
     * @return the samples
     */
    public SampleSnapshot getSampleSnapshot() {
        return sampleSnapshot;
    }

    @Override
    public String toString() {
        return "UsageSnapshot[" + usageType + " " + instanceIdentifier + " " + serverName + " " + sampleSnapshot + "]";
    }
}
