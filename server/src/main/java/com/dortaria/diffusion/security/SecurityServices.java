package com.dortaria.diffusion.security;

/**
 * SecurityServices.
 */
public interface SecurityServices {
}
