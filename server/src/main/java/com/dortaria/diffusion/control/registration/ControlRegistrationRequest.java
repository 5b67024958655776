package com.dortaria.diffusion.control.registration;

/**
 * ControlRegistrationRequest.
 */
public interface ControlRegistrationRequest<T> {
}
