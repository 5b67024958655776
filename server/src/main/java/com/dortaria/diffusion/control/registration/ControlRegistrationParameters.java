package com.dortaria.diffusion.control.registration;

/**
 * ControlRegistrationParameters.
 */
public interface ControlRegistrationParameters {
}
