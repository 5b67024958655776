package com.dortaria.diffusion.command.services;

import java.util.Arrays;
import java.util.stream.Stream;

import net.jcip.annotations.Immutable;

/**
 * A {@link ServiceDefinitionRegistry} over an array indexed by service ID.
 */
@Immutable
public class ServiceDefinitionRegistryImpl implements ServiceDefinitionRegistry {

    private final ServiceDefinition<?, ?>[] services;

    /**
     * Constructor.
     *
     * @param services the definitions, indexed by service ID; unused IDs hold null
     */
    public ServiceDefinitionRegistryImpl(ServiceDefinition<?, ?>[] services) {
        this.services = services.clone();
    }

    @SuppressWarnings("unchecked")
    @Override
    public final <C, R> ServiceDefinition<C, R> getService(int serviceId) {
        if (serviceId < 0 || serviceId >= services.length) {
            return null;
        }
        return (ServiceDefinition<C, R>) services[serviceId];
    }

    @Override
    public final Stream<ServiceDefinition<?, ?>> stream() {
        return Arrays.stream(services);
    }
}
