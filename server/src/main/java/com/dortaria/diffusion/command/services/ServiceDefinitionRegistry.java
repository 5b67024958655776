package com.dortaria.diffusion.command.services;

import java.util.stream.Stream;

/**
 * The known service definitions, by service ID.
 */
public interface ServiceDefinitionRegistry {

    /**
     * Returns the definition of a service.
     *
     * @param serviceId the service ID
     * @param <C> the request type
     * @param <R> the response type
     * @return the definition, or null if no service has the ID
     */
    <C, R> ServiceDefinition<C, R> getService(int serviceId);

    /**
     * @return the definitions in order of service ID, with null for each ID that no service has
     */
    Stream<ServiceDefinition<?, ?>> stream();
}
