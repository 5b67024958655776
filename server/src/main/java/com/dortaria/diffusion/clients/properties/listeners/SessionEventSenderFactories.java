package com.dortaria.diffusion.clients.properties.listeners;

/**
 * SessionEventSenderFactories.
 */
public interface SessionEventSenderFactories {
}
