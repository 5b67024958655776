package com.dortaria.diffusion.server.security.persistence.model.systemauthentication;

/**
 * MutableSystemAuthenticationModel.
 */
public interface MutableSystemAuthenticationModel {
}
