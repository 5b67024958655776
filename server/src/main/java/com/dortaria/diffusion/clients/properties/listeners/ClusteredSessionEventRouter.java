package com.dortaria.diffusion.clients.properties.listeners;

/**
 * ClusteredSessionEventRouter.
 */
public interface ClusteredSessionEventRouter {
}
