package com.dortaria.diffusion.server.security.persistence.store.systemauthentication;

/**
 * SystemAuthenticationCommandsToModel.
 */
public interface SystemAuthenticationCommandsToModel {
}
