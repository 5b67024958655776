package com.dortaria.diffusion.server.security.persistence.store.security;

/**
 * UsageSecurityStore.
 */
public interface UsageSecurityStore {
}
