package com.dortaria.diffusion;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.io.TempDir;

/**
 * A test class whose tests share one {@link TestServer} with the shipped home, started before
 * its first test and stopped after its last. The field is shared by the subclasses, which run
 * one class at a time.
 */
public abstract class SharedServerTest {

    @TempDir
    static Path home;

    /** The started server. */
    protected static TestServer server;

    @BeforeAll
    static void startServer() throws Exception {
        server = new TestServer(home);
        server.start();
    }

    @AfterAll
    static void stopServer() {
        server.close();
    }
}
