/*
 * Starts a test server in a temporary home, takes its service registry, implementations and
 * serialisation context from the controller's container, and checks both serialiser lookups for
 * every definition that has an implementation. Missing serialisers are gathered before asserting,
 * so one failure names all of them.
 */
package com.dortaria.diffusion.command.server.v4;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dortaria.diffusion.DiffusionController;
import com.dortaria.diffusion.TestServer;
import com.dortaria.diffusion.api.internal.connection.ClientType;
import com.dortaria.diffusion.command.services.ServiceDefinition;
import com.dortaria.diffusion.command.services.ServiceDefinitionRegistry;
import com.dortaria.diffusion.comms.connection.ProtocolVersion;
import com.dortaria.diffusion.io.serialisation.SerialisationContext;
import com.dortaria.repackaged.picocontainer.PicoContainer;

import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Every service that the started server registers finds its request and response serialisers in
 * the server's serialisation context.
 */
class ServiceSerialisersTest {

    /**
     * JUnit creates this directory for the test and removes it afterwards.
     */
    @TempDir
    Path home;

    @Test
    void everyRegisteredServiceHasRequestAndResponseSerialisers() throws Exception {
        // The server is closed when the block ends, even if an assertion fails.
        try (TestServer server = new TestServer(home)) {
            final DiffusionController controller = server.start();
            // The container is a private field of the controller, read by reflection.
            final Field field = DiffusionController.class.getDeclaredField("container");
            field.setAccessible(true);
            final PicoContainer container = (PicoContainer) field.get(controller);
            final ServiceImplementations services = container.getComponent(ServiceImplementations.class);
            final ServiceDefinitionRegistry definitions = container.getComponent(ServiceDefinitionRegistry.class);
            final SerialisationContext context = container.getComponent(SerialisationContext.class);
            // The lookups use the current protocol version, as a Java client connecting now would.
            final int version = ProtocolVersion.CURRENT_VERSION.asInt();

            final List<String> missing = new ArrayList<>();
            // Skips empty registry slots and definitions that have no registered implementation.
            definitions.stream().filter(d -> d != null && services.get(d.getID()) != null).forEach(d -> {
                final ServiceDefinition<?, ?> definition = d;
                if (definition.requestSerialiserFor(context, ClientType.JAVA, version) == null) {
                    missing.add(definition + " request");
                }
                if (definition.responseSerialiserFor(context, ClientType.JAVA, version) == null) {
                    missing.add(definition + " response");
                }
            });
            assertEquals(List.of(), missing);
        }
    }
}
