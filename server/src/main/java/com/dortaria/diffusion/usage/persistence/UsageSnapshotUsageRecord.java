package com.dortaria.diffusion.usage.persistence;

import com.dortaria.diffusion.usage.snapshot.UsageSnapshot;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * The line of a usage file that holds a usage snapshot.
 */
@Immutable
public final class UsageSnapshotUsageRecord {

    private final UsageSnapshot data;

    /**
     * Constructor.
     *
     * @param data a usage snapshot
     */
    @JsonCreator
    public UsageSnapshotUsageRecord(@JsonProperty("data") UsageSnapshot data) {
        this.data = Objects.requireNonNull(data);
    }

    /**
     * @return the type of the record, "snapshot"
     */
    @JsonProperty("type")
    public String getType() {
        return "snapshot";
    }

    /**
     * @return a usage snapshot
     */
    @JsonProperty("data")
    public UsageSnapshot getData() {
        return data;
    }
}
