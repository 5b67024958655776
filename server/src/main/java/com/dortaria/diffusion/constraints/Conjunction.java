package com.dortaria.diffusion.constraints;

/**
 * Conjunction.
 */
public interface Conjunction {
}
