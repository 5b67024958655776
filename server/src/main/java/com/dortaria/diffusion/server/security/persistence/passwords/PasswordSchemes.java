package com.dortaria.diffusion.server.security.persistence.passwords;

/**
 * PasswordSchemes.
 */
public interface PasswordSchemes {
}
