package com.dortaria.diffusion.server.security.persistence.store;

/**
 * CommandScript.
 */
public interface CommandScript {
}
