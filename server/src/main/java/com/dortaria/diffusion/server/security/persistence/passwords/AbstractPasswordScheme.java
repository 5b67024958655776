package com.dortaria.diffusion.server.security.persistence.passwords;

/**
 * AbstractPasswordScheme.
 */
public abstract class AbstractPasswordScheme {
}
