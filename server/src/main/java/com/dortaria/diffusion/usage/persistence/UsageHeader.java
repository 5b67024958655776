package com.dortaria.diffusion.usage.persistence;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * The header record of a usage file.
 */
@Immutable
public final class UsageHeader {
    /**
     * These names are shared by the constructor and the getters, so writing and reading use
     * identical JSON keys. version and filename need no getter annotation, because Jackson's
     * default names from getVersion and getFilename already match.
     */
    private static final String INSTANCE_ID_NAME = "instance_id";
    private static final String START_TIME_NAME = "start_time";
    private static final String FILE_NUMBER_NAME = "file_number";

    /**
     * UsageFileValidator accepts only version 1.
     */
    private final int theVersion;
    private final String theFilename;
    private final String theInstanceId;
    private final long theInstanceStartTime;
    private final int theFileNumber;

    /**
     * JSON constructor.
     *
     * @param version            the file version
     * @param filename           the filename
     * @param instanceId         the instance ID
     * @param instanceStartTime  the instance start time
     * @param fileNumber         the file number
     */
    @JsonCreator
    public UsageHeader(
            @JsonProperty("version") int version,
            @JsonProperty("filename") String filename,
            @JsonProperty(INSTANCE_ID_NAME) String instanceId,
            @JsonProperty(START_TIME_NAME) long instanceStartTime,
            @JsonProperty(FILE_NUMBER_NAME) int fileNumber) {
        theVersion = version;
        theFilename = filename;
        theInstanceId = instanceId;
        theInstanceStartTime = instanceStartTime;
        theFileNumber = fileNumber;
    }

    /**
     * Get the file version.
     * @return the version
     */
    public int getVersion() {
        return theVersion;
    }

    /**
     * Get the filename.
     * @return the filename
     */
    public String getFilename() {
        return theFilename;
    }

    /**
     * Get the instance ID.
     * @return the instance ID
     */
    @JsonProperty(INSTANCE_ID_NAME)
    public String getInstanceId() {
        return theInstanceId;
    }

    /**
     * Get the instance start time.
     * @return the start time
     */
    @JsonProperty(START_TIME_NAME)
    public long getInstanceStartTime() {
        return theInstanceStartTime;
    }

    /**
     * Get the file number.
     * @return the file number
     */
    @JsonProperty(FILE_NUMBER_NAME)
    public int getFileNumber() {
        return theFileNumber;
    }

    @Override
    public int hashCode() {
        // Hashes the same five fields that equals compares.
        return Objects.hash(theVersion, theFilename, theInstanceId, theInstanceStartTime, theFileNumber);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof UsageHeader)) {
            return false;
        }
        UsageHeader other = (UsageHeader) obj;
        return theVersion == other.theVersion &&
            theFilename.equals(other.theFilename) &&
            theInstanceId.equals(other.theInstanceId) &&
            theInstanceStartTime == other.theInstanceStartTime &&
            theFileNumber == other.theFileNumber;
    }

}
