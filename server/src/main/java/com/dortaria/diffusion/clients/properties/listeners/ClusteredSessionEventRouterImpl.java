package com.dortaria.diffusion.clients.properties.listeners;

/**
 * ClusteredSessionEventRouterImpl.
 */
public class ClusteredSessionEventRouterImpl {
}
