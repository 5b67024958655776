package com.dortaria.diffusion.clients.properties.listeners;

/**
 * SessionEventSenderFactoriesImpl.
 */
public class SessionEventSenderFactoriesImpl {
}
