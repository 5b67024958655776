package com.dortaria.diffusion.security.persistence.dsl;

/**
 * CommandWriter.
 */
public interface CommandWriter {
}
