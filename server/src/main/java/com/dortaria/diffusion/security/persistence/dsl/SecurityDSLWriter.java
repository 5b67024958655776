package com.dortaria.diffusion.security.persistence.dsl;

/**
 * SecurityDSLWriter.
 */
public class SecurityDSLWriter {
}
