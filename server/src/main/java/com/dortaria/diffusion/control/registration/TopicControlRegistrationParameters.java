package com.dortaria.diffusion.control.registration;

/**
 * TopicControlRegistrationParameters.
 */
public interface TopicControlRegistrationParameters {
}
