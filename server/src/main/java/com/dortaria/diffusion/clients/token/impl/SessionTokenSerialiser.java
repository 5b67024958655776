package com.dortaria.diffusion.clients.token.impl;

/**
 * SessionTokenSerialiser.
 */
public interface SessionTokenSerialiser {
}
