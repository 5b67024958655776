package com.dortaria.diffusion.usage.persistence;

import com.fasterxml.jackson.annotation.JsonCreator;

import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * Contains the information contained in the header that is written at the start of a Usage File.
 **/
@Immutable
public final class UsageHeader {
    private static final String INSTANCE_ID_NAME = "instance_id";
    private static final String START_TIME_NAME = "start_time";
    private static final String FILE_NUMBER_NAME = "file_number";

    /**
     * The usage file system writes version 1.
     */
    private final int theVersion;
    private final String theFilename;
    private final String theInstanceId;
    private final long theInstanceStartTime;
    /**
     * Numbered from 1, and counts every file the writing filesystem has created, not just the
     * archived ones.
     */
    private final int theFileNumber;

    /**
     * @param version the version of the file
     * @param filename the filename
     * @param instanceId unique identifier for this version of the instance
     * @param instanceStartTime the time of the start up of the instance
     * @param fileNumber the serial number of this file (per instance) starting at 1
     */
    @JsonCreator
    public UsageHeader(
        int version,
        String filename,
        String instanceId,
        long instanceStartTime,
        int fileNumber) {
        theVersion = version;
        theFilename = filename;
        theInstanceId = instanceId;
        theInstanceStartTime = instanceStartTime;
        theFileNumber = fileNumber;
    }

    /**
     * @return the version
     */
    public int getVersion() {
        return theVersion;
    }

    /**
     * @return the filename
     */
    public String getFilename() {
        return theFilename;
    }

    /**
     * @return instanceId
     */
    public String getInstanceId() {
        return theInstanceId;
    }

    /**
     * @return instanceStartTime
     */
    public long getInstanceStartTime() {
        return theInstanceStartTime;
    }

    /**
     * @return fileNumber
     */
    public int getFileNumber() {
        return theFileNumber;
    }

    @Override
    public int hashCode() {
        // The hash covers all five fields, the same fields equals compares.
        return Objects.hash(theVersion, theFilename, theInstanceId, theInstanceStartTime, theFileNumber);
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof UsageHeader)) {
            return false;
        }

        final UsageHeader other = (UsageHeader) obj;
        // The filename and instance id are dereferenced here, so both must be non-null for headers
        // compared this way.
        return theVersion == other.theVersion &&
            theFilename.equals(other.theFilename) &&
            theInstanceId.equals(other.theInstanceId) &&
            theInstanceStartTime == other.theInstanceStartTime &&
            theFileNumber == other.theFileNumber;
    }
}
