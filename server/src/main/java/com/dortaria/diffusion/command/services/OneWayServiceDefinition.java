package com.dortaria.diffusion.command.services;

/**
 * Defines a service whose requests are sent without a response.
 *
 * @param <C> the request type
 */
public interface OneWayServiceDefinition<C> extends ServiceDefinition<C, Void> {
}
