package com.dortaria.diffusion.constraints;

/**
 * Constraint.
 */
public interface Constraint {
}
