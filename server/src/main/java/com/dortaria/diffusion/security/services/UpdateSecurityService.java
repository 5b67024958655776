package com.dortaria.diffusion.security.services;

/**
 * UpdateSecurityService.
 */
public class UpdateSecurityService {
}
