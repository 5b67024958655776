package com.dortaria.diffusion.server.container;

import com.dortaria.diffusion.api.config.ServerConfig;
import com.dortaria.diffusion.configuration.BootstrapConfig;
import com.dortaria.diffusion.container.ApplicationContainer;
import com.dortaria.diffusion.container.InstantiateInstanceException;
import com.dortaria.diffusion.container.ServicesContainerImpl;
import com.dortaria.diffusion.licence.LicenceQuery;

import io.prometheus.metrics.model.registry.PrometheusRegistry;

/**
 * This provides an {@link ApplicationContainer} that provides services necessary
 * to instantiate application plugins.
 *
 * <p>
 * It provides the {@link ServerConfig}, the bootstrap configuration properties,
 * the {@link LicenceQuery} and the {@link PrometheusRegistry} as services, and
 * instantiates classes using the application class loader.
 */
public class ApplicationContainerImpl extends ServicesContainerImpl implements ApplicationContainer {

    private final ClassLoader classLoader;

    public ApplicationContainerImpl(
            ClassLoader classLoader,
            ServerConfig serverConfig,
            BootstrapConfig bootstrapConfig,
            LicenceQuery licence,
            PrometheusRegistry collectorRegistry) {
        // This loader is used for every class that this container instantiates.
        this.classLoader = classLoader;
        addServiceComponent(serverConfig);
        // The bootstrap properties are registered as a service, not the BootstrapConfig object
        // itself.
        addServiceComponent(bootstrapConfig.getProperties());
        addServiceComponent(licence);
        addServiceComponent(collectorRegistry);
    }

    @Override
    public ClassLoader getApplicationClassLoader() {
        return classLoader;
    }

    @Override
    public <T> T instantiate(Class<T> interfaceClazz, String className) throws InstantiateInstanceException {
        // Plugin classes are resolved through the application class loader passed to the
        // constructor, not the loader that loaded this class.
        return instantiate(interfaceClazz, className, classLoader);
    }
}
