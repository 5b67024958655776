package com.dortaria.diffusion.servers;

/**
 * SecondaryAcceptorRegistration.
 */
public interface SecondaryAcceptorRegistration {
}
