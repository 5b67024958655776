package com.dortaria.diffusion.clients.impl;

/**
 * SessionExpiryManager.
 */
public interface SessionExpiryManager {
}
