package com.dortaria.diffusion.constraints;

/**
 * NoTopic.
 */
public interface NoTopic {
}
