package com.dortaria.diffusion.constraints;

/**
 * Disjunction.
 */
public interface Disjunction {
}
