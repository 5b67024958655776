package com.dortaria.diffusion.security.persistence.dsl;

/**
 * The versions of the security store language.
 */
public enum SecurityLanguageVersion {

    /** The first version, without path isolation. */
    SECURITY_LANGUAGE_V1,

    /** The second version, which introduced path isolation. */
    SECURITY_LANGUAGE_V2
}
