package com.dortaria.diffusion.constraints;

/**
 * Unconstrained.
 */
public interface Unconstrained {
}
