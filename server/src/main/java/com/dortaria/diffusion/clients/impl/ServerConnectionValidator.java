package com.dortaria.diffusion.clients.impl;

/**
 * ServerConnectionValidator.
 */
public interface ServerConnectionValidator {
}
