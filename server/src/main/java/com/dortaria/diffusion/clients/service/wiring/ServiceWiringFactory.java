package com.dortaria.diffusion.clients.service.wiring;

/**
 * ServiceWiringFactory.
 */
public interface ServiceWiringFactory {
}
