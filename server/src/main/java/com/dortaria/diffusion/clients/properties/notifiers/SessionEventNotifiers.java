package com.dortaria.diffusion.clients.properties.notifiers;

/**
 * SessionEventNotifiers.
 */
public interface SessionEventNotifiers {
}
