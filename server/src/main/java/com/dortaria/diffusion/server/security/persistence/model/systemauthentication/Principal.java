package com.dortaria.diffusion.server.security.persistence.model.systemauthentication;

/**
 * Principal.
 */
public interface Principal {
}
