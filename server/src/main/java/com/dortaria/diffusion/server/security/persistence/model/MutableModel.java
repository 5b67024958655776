package com.dortaria.diffusion.server.security.persistence.model;

/**
 * MutableModel.
 */
public interface MutableModel<T> {
}
