package com.dortaria.diffusion.clients.properties;

/**
 * SessionProperties.
 */
public interface SessionProperties {
}
