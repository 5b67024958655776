package com.dortaria.diffusion.security.persistence.dsl;

/**
 * CommandProcessor.
 */
public interface CommandProcessor {
}
