package com.dortaria.diffusion.security.common;

/**
 * MatchesSessionPropertyValidationImpl.
 */
public class MatchesSessionPropertyValidationImpl {
}
