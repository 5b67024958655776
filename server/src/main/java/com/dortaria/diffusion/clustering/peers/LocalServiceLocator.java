package com.dortaria.diffusion.clustering.peers;

import com.dortaria.diffusion.command.receiver.Service;
import com.dortaria.diffusion.command.sender.ServiceLocator;
import com.dortaria.diffusion.command.sender.ServiceReference;
import com.dortaria.diffusion.command.services.ServiceDefinition;
import com.dortaria.diffusion.command.services.ServiceRegistry;

import net.jcip.annotations.Immutable;

/**
 * An implementation of {@link ServiceLocator} that locates services that are
 * hosted locally.
 *
 */
@Immutable
final class LocalServiceLocator implements ServiceLocator {
    private final ServiceRegistry<?> serviceRegistry;

    /**
     * Constructor.
     *
     * @param serviceRegistry The {@link ServiceRegistry} to use for locating
     *                        services.
     */
    LocalServiceLocator(ServiceRegistry<?> serviceRegistry) {
        this.serviceRegistry = serviceRegistry;
    }

    @SuppressWarnings("unchecked")
    @Override
    public <C, R> ServiceReference<C, R> obtainService(
            ServiceDefinition<C, R> serviceDefinition) {

        // Looked up by the definition's ID on every call, not cached.
        final Service<?, ?, ?> localService = serviceRegistry.get(
                serviceDefinition.getID()
        );

        // Check if service is unregistered
        if (localService == null) {
            // An unregistered service gives the shared UNSUPPORTED_SERVICE reference, never null.
            // The cast is unchecked.
            return (ServiceReference<C, R>) UNSUPPORTED_SERVICE;
        }

        // Unchecked cast. This relies on the registry holding a service whose request and response
        // types match the definition with this ID.
        return new LocalServiceReference<>(
                (Service<C, R, Object>) localService
        );
    }
}
