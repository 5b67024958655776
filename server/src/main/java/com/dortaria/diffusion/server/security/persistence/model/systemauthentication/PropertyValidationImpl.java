package com.dortaria.diffusion.server.security.persistence.model.systemauthentication;

/**
 * PropertyValidationImpl.
 */
public class PropertyValidationImpl {
}
