package com.dortaria.diffusion.security.persistence.dsl;

/**
 * SystemAuthenticationCommandProcessor.
 */
public interface SystemAuthenticationCommandProcessor {
}
