package com.dortaria.diffusion.server.security.persistence.store.systemauthentication;

/**
 * SystemAuthenticationCommandsToModelAndWriter.
 */
public interface SystemAuthenticationCommandsToModelAndWriter {
}
