package com.dortaria.diffusion.clients.token;

/**
 * SessionTokenGenerator.
 */
public interface SessionTokenGenerator {
}
