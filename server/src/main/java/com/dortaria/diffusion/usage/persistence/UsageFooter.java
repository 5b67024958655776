package com.dortaria.diffusion.usage.persistence;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * The footer of a usage file.
 */
@Immutable
public final class UsageFooter {
    /**
     * This is the number of record lines between the header and the footer, excluding both.
     */
    private final int theCount;
    /**
     * Held as a long because UsageFileValidator compares it with CRC32.getValue(), an unsigned
     * 32-bit value.
     */
    private final long theChecksum;

    /**
     * JSON constructor.
     * @param count the record count
     * @param checksum the checksum
     */
    @JsonCreator
    public UsageFooter(
        @JsonProperty("count") int count,
        @JsonProperty("checksum") long checksum) {
        theCount = count;
        theChecksum = checksum;
    }

    /**
     * Get the record count.
     * @return the count
     */
    public int getCount() {
        return theCount;
    }

    /**
     * Get the checksum.
     * @return the checksum
     */
    public long getChecksum() {
        return theChecksum;
    }

    @Override
    public int hashCode() {
        // Uses the same two fields as equals, keeping equal footers' hash codes equal.
        return Objects.hash(theCount, theChecksum);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof UsageFooter)) {
            return false;
        }
        UsageFooter other = (UsageFooter) obj;
        return theCount == other.theCount && theChecksum == other.theChecksum;
    }
}
