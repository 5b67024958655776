package com.dortaria.diffusion.server.security.persistence.model.systemauthentication;

/**
 * SystemAuthenticationModel.
 */
public interface SystemAuthenticationModel {
}
