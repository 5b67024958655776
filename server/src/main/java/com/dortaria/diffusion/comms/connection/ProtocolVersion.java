package com.dortaria.diffusion.comms.connection;

import net.jcip.annotations.Immutable;

/**
 * A version of the client protocol. There is one instance of each version, so versions can be
 * compared with {@code ==}. A version below the earliest supported reads as
 * {@link #UNKNOWN_EARLY_VERSION}, one above the current as {@link #UNKNOWN_LATER_VERSION}.
 */
@Immutable
public final class ProtocolVersion implements Comparable<ProtocolVersion> {

    private static final int EARLIEST = 9;
    private static final int CURRENT = 31;
    private static final ProtocolVersion[] VERSIONS = new ProtocolVersion[CURRENT + 1];

    static {
        for (int v = EARLIEST; v <= CURRENT; ++v) {
            VERSIONS[v] = new ProtocolVersion(v);
        }
    }

    /** A version earlier than any supported. */
    public static final ProtocolVersion UNKNOWN_EARLY_VERSION = new ProtocolVersion(EARLIEST - 1);
    /** A version later than the current. */
    public static final ProtocolVersion UNKNOWN_LATER_VERSION = new ProtocolVersion(CURRENT + 1);
    /** Version 10. */
    public static final ProtocolVersion PROTOCOL_10_VERSION = VERSIONS[10];
    /** Version 12. */
    public static final ProtocolVersion PROTOCOL_12_VERSION = VERSIONS[12];
    /** Version 17. */
    public static final ProtocolVersion PROTOCOL_17_VERSION = VERSIONS[17];
    /** Version 20. */
    public static final ProtocolVersion PROTOCOL_20_VERSION = VERSIONS[20];
    /** Version 25. */
    public static final ProtocolVersion PROTOCOL_25_VERSION = VERSIONS[25];
    /** Version 28. */
    public static final ProtocolVersion PROTOCOL_28_VERSION = VERSIONS[28];
    /** Version 30. */
    public static final ProtocolVersion PROTOCOL_30_VERSION = VERSIONS[30];
    /** Version 31. */
    public static final ProtocolVersion PROTOCOL_31_VERSION = VERSIONS[31];
    /** The current version. */
    public static final ProtocolVersion CURRENT_VERSION = VERSIONS[CURRENT];

    private final int theVersion;

    private ProtocolVersion(int version) {
        theVersion = version;
    }

    /**
     * @param b a version number
     * @return the version
     */
    public static ProtocolVersion fromByte(byte b) {
        return fromInt(b);
    }

    /**
     * @param s a version number in decimal
     * @return the version
     * @throws NumberFormatException if {@code s} is null or not a number
     */
    public static ProtocolVersion fromASCII(String s) {
        return fromInt(Integer.parseInt(s == null ? null : s.trim()));
    }

    private static ProtocolVersion fromInt(int v) {
        if (v < EARLIEST) {
            return UNKNOWN_EARLY_VERSION;
        }
        if (v > CURRENT) {
            return UNKNOWN_LATER_VERSION;
        }
        return VERSIONS[v];
    }

    /**
     * @return the version number
     */
    public byte asByte() {
        return (byte) theVersion;
    }

    /**
     * @return the version number
     */
    public int asInt() {
        return theVersion;
    }

    /**
     * @param other a version
     * @return true if this version is {@code other} or later
     */
    public boolean isAtLeast(ProtocolVersion other) {
        return theVersion >= other.theVersion;
    }

    /**
     * @param other a version
     * @return true if this version is before {@code other}
     */
    public boolean isEarlierThan(ProtocolVersion other) {
        return theVersion < other.theVersion;
    }

    /**
     * @param other a version
     * @return true if this version is after {@code other}
     */
    public boolean isLaterThan(ProtocolVersion other) {
        return theVersion > other.theVersion;
    }

    @Override
    public int compareTo(ProtocolVersion other) {
        return Integer.compare(theVersion, other.theVersion);
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof ProtocolVersion && ((ProtocolVersion) obj).theVersion == theVersion;
    }

    @Override
    public int hashCode() {
        return theVersion;
    }

    @Override
    public String toString() {
        return this == UNKNOWN_EARLY_VERSION ? "UNKNOWN_EARLY"
            : this == UNKNOWN_LATER_VERSION ? "UNKNOWN_LATER" : Integer.toString(theVersion);
    }
}
