/*
 * Builds the service table for version-4 servers by merging the common and server service
 * definitions into one array indexed by service ID, then hands that array to the base registry.
 */
package com.dortaria.diffusion.command.server.v4;

import com.dortaria.diffusion.command.services.ServiceDefinition;
import com.dortaria.diffusion.command.services.ServiceDefinitionRegistryImpl;
import com.dortaria.diffusion.command.services.definition.CommonServices;
import com.dortaria.diffusion.command.services.definition.ServerServices;

import java.util.Arrays;
import java.util.Objects;

/**
 * A {@link ServiceDefinitionRegistryImpl} for version 4 servers.
 *
 */
public final class ServerServiceRegistry extends ServiceDefinitionRegistryImpl {

    private static ServiceDefinition<?, ?>[] allServices() {
        // Sized to the longer of the two tables; for example, lengths 40 and 60 give 60 slots. An
        // entry whose ID is not below that length would throw ArrayIndexOutOfBoundsException.
        ServiceDefinition<?, ?>[] result =
                new ServiceDefinition<?, ?>[
                        Math.max(
                                CommonServices.BY_SERVICE_ID.length,
                                ServerServices.BY_SERVICE_ID.length)];

        putAll(CommonServices.BY_SERVICE_ID, result);
        // Server services are merged second, so if assertions are disabled a server entry
        // overwrites a common one with the same ID.
        putAll(ServerServices.BY_SERVICE_ID, result);

        return result;
    }

    private static void putAll(ServiceDefinition<?, ?>[] moreServices, ServiceDefinition<?, ?>[] result) {
        // Null gaps in a table are skipped. A duplicate ID fails the assertion only when
        // assertions are enabled.
        Arrays.stream(moreServices)
                .filter(Objects::nonNull)
                .forEach(s -> {
                    int sid = s.getID();
                    assert result[sid] == null : result[sid] + " clashes with " + s;
                    result[sid] = s;
                });
    }

    /**
     * Constructor.
     */
    public ServerServiceRegistry() {
        super(allServices());
    }
}
