package com.dortaria.diffusion.security.common;

/**
 * ValuesSessionPropertyValidationImpl.
 */
public class ValuesSessionPropertyValidationImpl {
}
