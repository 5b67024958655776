package com.dortaria.diffusion.server.security.persistence.model;

/**
 * Model.
 */
public interface Model {
}
