package com.dortaria.diffusion.usage.persistence;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * The line of a usage file that holds the footer of a usage file.
 */
@Immutable
public final class UsageFooterUsageRecord {

    private final UsageFooter data;

    /**
     * Constructor.
     *
     * @param data the footer of a usage file
     */
    @JsonCreator
    public UsageFooterUsageRecord(@JsonProperty("data") UsageFooter data) {
        this.data = Objects.requireNonNull(data);
    }

    /**
     * @return the type of the record, "footer"
     */
    @JsonProperty(value = "type", access = JsonProperty.Access.READ_ONLY)
    public String getType() {
        return "footer";
    }

    /**
     * @return the footer of a usage file
     */
    @JsonProperty("data")
    public UsageFooter getData() {
        return data;
    }
}
