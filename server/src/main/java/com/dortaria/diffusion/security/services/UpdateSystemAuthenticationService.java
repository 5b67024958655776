package com.dortaria.diffusion.security.services;

/**
 * UpdateSystemAuthenticationService.
 */
public class UpdateSystemAuthenticationService {
}
