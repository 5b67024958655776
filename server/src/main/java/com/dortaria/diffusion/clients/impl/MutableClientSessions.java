package com.dortaria.diffusion.clients.impl;

/**
 * MutableClientSessions.
 */
public interface MutableClientSessions {
}
