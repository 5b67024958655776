package com.dortaria.diffusion.server.security.authorisation.model;

/**
 * PermissionsListener.
 */
public interface PermissionsListener {
}
