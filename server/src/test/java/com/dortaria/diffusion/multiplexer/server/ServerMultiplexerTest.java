/*
 * Starts a test server and reaches its multiplexer manager through the controller's private
 * container field. It then checks that a function which throws while being evaluated on a
 * multiplexer makes evaluate throw MultiplexerStoppedException.
 */
package com.dortaria.diffusion.multiplexer.server;

import static org.junit.jupiter.api.Assertions.assertThrows;

import com.dortaria.diffusion.DiffusionController;
import com.dortaria.diffusion.TestServer;
import com.dortaria.repackaged.picocontainer.PicoContainer;

import java.lang.reflect.Field;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Functions evaluated on the multiplexers of a started server.
 */
class ServerMultiplexerTest {

    @TempDir
    Path home;

    @Test
    void aFunctionThatThrowsFailsTheEvaluation() throws Exception {
        try (TestServer server = new TestServer(home)) {
            final DiffusionController controller = server.start();
            final Field field = DiffusionController.class.getDeclaredField("container");
            // The field is private, so it must be made accessible before it is read;
            // getDeclaredField throws if the field is renamed.
            field.setAccessible(true);
            final MultiplexerManager manager =
                ((PicoContainer) field.get(controller)).getComponent(MultiplexerManager.class);

            assertThrows(MultiplexerStoppedException.class, () -> manager.nextMultiplexer().evaluate(s -> {
                throw new IllegalStateException("evaluation fails");
            }));
        }
    }
}
