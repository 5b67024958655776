package com.dortaria.diffusion.constraints;

/**
 * PartialJSONImpl.
 */
public interface PartialJSONImpl {
}
