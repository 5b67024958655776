package com.dortaria.diffusion.control.registration;

/**
 * AuthenticatorRegistrationParameters.
 */
public interface AuthenticatorRegistrationParameters {
}
