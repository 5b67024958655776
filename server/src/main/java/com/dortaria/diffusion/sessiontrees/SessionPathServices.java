package com.dortaria.diffusion.sessiontrees;

/**
 * SessionPathServices.
 */
public interface SessionPathServices {
}
