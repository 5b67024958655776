package com.dortaria.diffusion.constraints;

/**
 * TopicValueConstraint.
 */
public interface TopicValueConstraint {
}
