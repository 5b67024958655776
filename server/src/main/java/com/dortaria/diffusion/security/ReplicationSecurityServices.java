package com.dortaria.diffusion.security;

/**
 * ReplicationSecurityServices.
 */
public interface ReplicationSecurityServices {
}
