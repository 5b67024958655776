package com.dortaria.diffusion.server.security.persistence.store;

/**
 * Parser.
 */
public interface Parser<T> {
}
