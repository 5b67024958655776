package com.dortaria.diffusion.security.persistence.dsl;

/**
 * SecurityCommandProcessor.
 */
public interface SecurityCommandProcessor {
}
