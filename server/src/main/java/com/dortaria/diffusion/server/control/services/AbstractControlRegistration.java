package com.dortaria.diffusion.server.control.services;

/**
 * AbstractControlRegistration.
 */
public abstract class AbstractControlRegistration<T> {
}
