package com.dortaria.diffusion.clients.manager;

/**
 * ReverseConnectionSessionManager.
 */
public interface ReverseConnectionSessionManager {
}
