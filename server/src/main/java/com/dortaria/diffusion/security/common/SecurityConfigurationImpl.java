package com.dortaria.diffusion.security.common;

/**
 * SecurityConfigurationImpl.
 */
public class SecurityConfigurationImpl {
}
