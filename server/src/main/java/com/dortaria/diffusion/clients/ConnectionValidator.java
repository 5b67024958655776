package com.dortaria.diffusion.clients;

/**
 * ConnectionValidator.
 */
public interface ConnectionValidator {
}
