package com.dortaria.diffusion.constraints;

/**
 * Locked.
 */
public interface Locked {
}
