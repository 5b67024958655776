package com.dortaria.diffusion.security;

/**
 * SecurityServicesImpl.
 */
public class SecurityServicesImpl {
}
