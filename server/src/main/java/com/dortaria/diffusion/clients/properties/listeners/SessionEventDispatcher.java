package com.dortaria.diffusion.clients.properties.listeners;

/**
 * SessionEventDispatcher.
 */
public interface SessionEventDispatcher {
}
