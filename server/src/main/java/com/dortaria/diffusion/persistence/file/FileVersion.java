package com.dortaria.diffusion.persistence.file;

/**
 * The versions of the persistence file format. Each file starts with the
 * version that wrote it.
 */
public enum FileVersion {

    /** A version this server does not know. */
    UNKNOWN_VERSION(-1),

    /** The first version. */
    VERSION_1(1),

    /** Added the JSON topic type. */
    VERSION_2(2),

    /** Added the time series topic type. */
    VERSION_3(3),

    /** Version 4. */
    VERSION_4(4),

    /** Version 5. */
    VERSION_5(5),

    /** Version 6. */
    VERSION_6(6),

    /** Version 7. */
    VERSION_7(7);

    /**
     * The version this server writes.
     */
    public static final FileVersion CURRENT_VERSION = VERSION_7;

    private final int version;

    FileVersion(int version) {
        this.version = version;
    }

    /**
     * @param version a version number read from a file
     * @return the version, or {@link #UNKNOWN_VERSION}
     */
    public static FileVersion fromInt(int version) {
        for (FileVersion v : values()) {
            if (v.version == version) {
                return v;
            }
        }
        return UNKNOWN_VERSION;
    }

    /**
     * @return the version number written to files
     */
    public int asInt() {
        return version;
    }

    /**
     * @param other another version
     * @return whether this version is earlier
     */
    public boolean isEarlierThan(FileVersion other) {
        return version < other.version;
    }
}
