package com.dortaria.diffusion.server.security.persistence.model.security;

/**
 * MutableSecurityModel.
 */
public interface MutableSecurityModel {
}
