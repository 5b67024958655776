package com.dortaria.diffusion.clients.impl;

/**
 * ChangePrincipalValidator.
 */
public interface ChangePrincipalValidator {
}
