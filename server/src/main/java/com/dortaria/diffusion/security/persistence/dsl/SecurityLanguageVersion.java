package com.dortaria.diffusion.security.persistence.dsl;

/**
 * The versions of the security store language.
 */
public enum SecurityLanguageVersion {

    /** The first version, without path isolation. */
    SECURITY_LANGUAGE_V1(1),

    /** The second version, which introduced path isolation. */
    SECURITY_LANGUAGE_V2(2);

    private final int version;

    SecurityLanguageVersion(int version) {
        this.version = version;
    }

    /**
     * @return the version number, as written in scripts
     */
    public int version() {
        return version;
    }
}
