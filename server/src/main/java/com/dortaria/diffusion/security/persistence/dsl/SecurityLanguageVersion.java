package com.dortaria.diffusion.security.persistence.dsl;

/**
 * SecurityLanguageVersion.
 */
public enum SecurityLanguageVersion {
}
