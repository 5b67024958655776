package com.dortaria.diffusion.usage.persistence;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * The line of a usage file that holds the header of a usage file.
 */
@Immutable
public final class UsageHeaderUsageRecord {

    private final UsageHeader data;

    /**
     * Constructor.
     *
     * @param data the header of a usage file
     */
    @JsonCreator
    public UsageHeaderUsageRecord(@JsonProperty("data") UsageHeader data) {
        this.data = Objects.requireNonNull(data);
    }

    /**
     * @return the type of the record, "header"
     */
    @JsonProperty(value = "type", access = JsonProperty.Access.READ_ONLY)
    public String getType() {
        return "header";
    }

    /**
     * @return the header of a usage file
     */
    @JsonProperty("data")
    public UsageHeader getData() {
        return data;
    }
}
