package com.dortaria.diffusion.usage.persistence;

import com.fasterxml.jackson.annotation.JsonCreator;

import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * Contains the information contained in the footer that is written at the end of a Usage File.
 **/
@Immutable
public final class UsageFooter {
    /**
     * The count of records in the file, written into the footer when a file with a non-zero count
     * is closed.
     */
    private final int theCount;
    private final long theChecksum;

    /**
     * @param count the number of usage records in the file
     * @param checksum the checksum of the file
     */
    @JsonCreator
    public UsageFooter(int count,
                       long checksum) {
        theCount = count;
        theChecksum = checksum;
    }

    /**
     * @return the count
     */
    public int getCount() {
        return theCount;
    }

    /**
     * @return the checksum
     */
    public long getChecksum() {
        return theChecksum;
    }

    @Override
    public int hashCode() {
        // The hash uses both fields, matching equals, so a footer read back can be compared with
        // the expected count and checksum.
        return Objects.hash(theCount, theChecksum);
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof UsageFooter)) {
            return false;
        }

        final UsageFooter other = (UsageFooter) obj;
        return theCount == other.theCount && theChecksum == other.theChecksum;
    }
}
