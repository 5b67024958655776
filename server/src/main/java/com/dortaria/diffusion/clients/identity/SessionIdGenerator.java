package com.dortaria.diffusion.clients.identity;

/**
 * SessionIdGenerator.
 */
public interface SessionIdGenerator {
}
