package com.dortaria.diffusion.server.security.persistence.model.security;

/**
 * SecurityModel.
 */
public interface SecurityModel {
}
