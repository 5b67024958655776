package com.dortaria.diffusion.constraint;

/**
 * JSONConstraintEvaluator.
 */
public class JSONConstraintEvaluator {
}
