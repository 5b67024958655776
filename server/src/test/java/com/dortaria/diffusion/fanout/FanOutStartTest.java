/*
 * Starts a test server from a temporary home whose Server.xml gains a fan-out section of
 * connections to free ports with nothing listening on them. The licence loader is replaced by one
 * that grants the remote connections feature. One test captures log messages through a root
 * appender and waits until each connection has logged two connection failures, which shows it
 * retries. The other checks that two links whose selectors nest make start fail.
 */
package com.dortaria.diffusion.fanout;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dortaria.diffusion.TestLicenceLoader;
import com.dortaria.diffusion.TestServer;
import com.dortaria.diffusion.licence.LicenceQuery;
import com.dortaria.diffusion.licence.agent.LicenceLoaderImpl;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.Property;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A server whose Server.xml holds a fan-out of connections to servers that are not there, started
 * behind the licence check with the remote connections feature licensed.
 */
class FanOutStartTest {

    @TempDir
    Path home;

    private TestServer server(String... selectors) throws Exception {
        // The Loader class below is used in place of LicenceLoaderImpl.
        final TestServer server = new TestServer(home).override(LicenceLoaderImpl.class, Loader.class);
        final StringBuilder fanout = new StringBuilder("<fanout>");
        for (int i = 0; i < selectors.length; i++) {
            // Each selector gets its own connection, named up1, up2 and so on, to a free local
            // port with a 100 ms retry delay and a single link named l.
            fanout.append("<connection name=\"up").append(i + 1).append("\"><url>ws://127.0.0.1:")
                .append(TestServer.freePort()).append("</url><retry-delay>100ms</retry-delay><link name=\"l\"><selector>")
                .append(selectors[i]).append("</selector></link></connection>");
        }
        final Path xml = server.etc("Server.xml");
        // The fan-out section is spliced in just before the closing server tag of the existing
        // file.
        Files.writeString(xml, Files.readString(xml).replace("</server>", fanout + "</fanout></server>"));
        return server;
    }

    @Test
    void connectionsToServersNotThereLogTheirFailuresAndAreRetried() throws Exception {
        // Copy-on-write, because server threads append to the list through the appender while the
        // test thread reads it.
        final List<String> failures = new CopyOnWriteArrayList<>();
        final AbstractAppender appender = new AbstractAppender("fanout", null, null, true, Property.EMPTY_ARRAY) {
            @Override
            public void append(LogEvent event) {
                failures.add(event.getMessage().getFormattedMessage());
            }
        };
        appender.start();
        try (TestServer server = server("?prices//", "?news//", ">other")) {
            server.config(); // reads the home, whose logging configuration replaces the one before
            ((LoggerContext) LogManager.getContext(false)).getConfiguration().getRootLogger().addAppender(appender, null, null);
            assertTrue(server.start().isStarted());
            // Ten seconds are allowed; with a 100 ms retry delay, two failures per connection
            // should come well within that.
            final long deadline = System.nanoTime() + 10_000_000_000L;
            while (!(tried(failures, "up1") && tried(failures, "up2") && tried(failures, "up3"))) {
                assertTrue(System.nanoTime() < deadline, "each connection fails twice: " + failures);
                // Polls every 50 ms, and the deadline assertion fails with the messages seen so
                // far.
                Thread.sleep(50);
            }
        }
    }

    private static boolean tried(List<String> failures, String name) {
        // Counts messages that start with the failure key and then the connection name followed by
        // a comma, so up1 does not also match a name such as up10.
        return failures.stream().filter(f -> f.startsWith("FANOUT_CLIENT_FAILED_TO_CONNECT " + name + ",")).count() >= 2;
    }

    @Test
    void linksUnderOneAnotherClash() throws Exception {
        // ?prices/a// lies beneath ?prices//, so the two links clash and start throws an error
        // naming the second one.
        try (TestServer server = server("?prices//", "?prices/a//")) {
            final Exception e = assertThrows(Exception.class, server::start);
            assertTrue(e.getMessage().contains("clashing link '?prices/a//'"), e.getMessage());
        }
    }

    /**
     * The test licence with the remote connections feature licensed.
     */
    public static final class Loader extends TestLicenceLoader {

        /**
         * Constructor.
         */
        public Loader() {
            super(Set.of(LicenceQuery.ProductFeature.REMOTE_CONNECTIONS));
        }
    }
}
