/*
 * Tests start a whole server in a per-test temporary home, built from the shipped `home/etc` files
 * or from connector XML written on the spot. They check the licence failure, the connector
 * sockets, the lifecycle states, the exit handling and two MBeans. The first two tests build a
 * `DiffusionController` directly with a `RecordingRuntime`, so shutdown hooks and the exit status
 * are captured instead of acting on the test JVM. The last two use `TestServer` and reach its
 * MBeans through the platform MBean server. Socket checks go through `awaitAccepting`, which
 * retries loopback connections so binding and closing may finish asynchronously.
 */
package com.dortaria.diffusion;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dortaria.diffusion.api.server.EmbeddedDiffusion;
import com.dortaria.diffusion.configuration.BootstrapConfig;
import com.dortaria.diffusion.licence.DiffusionLicenceException;
import com.dortaria.diffusion.licence.agent.LicenceLoaderImpl;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import javax.management.Attribute;
import javax.management.MBeanException;
import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Starts the whole server: with the shipped configuration it stops at the licence check; behind
 * the check, with {@link TestLicenceLoader} in place of the licence loader, it starts and stops,
 * and its MBeans administer it while it runs.
 */
class DiffusionControllerStartTest {

    /**
     * JUnit gives each test method a new empty directory here and deletes it afterwards, so every
     * server gets its own `etc` and `logs`.
     */
    @TempDir
    Path home;

    @Test
    void shippedConfigurationStopsAtTheLicenceCheck() throws Exception {
        Files.createDirectories(home.resolve("etc"));
        // `Path.of("home", ...)` resolves against the working directory, so the test expects to
        // run from the module directory that holds `home/etc`.
        Files.copy(Path.of("home", "etc", "Server.xml"), home.resolve("etc/Server.xml"));
        Files.copy(Path.of("home", "etc", "Connectors.xml"), home.resolve("etc/Connectors.xml"));
        Files.copy(Path.of("home", "etc", "WebServers.xml"), home.resolve("etc/WebServers.xml"));

        final RecordingRuntime runtime = new RecordingRuntime();
        // An empty replacement map leaves the shipped licence loader in place, which is what makes
        // `start` fail.
        final DiffusionController controller = new DiffusionController(
            new BootstrapConfig(home, new Properties()),
            ServerMode.STANDALONE,
            new StandaloneExitManager(runtime),
            Map.of());

        // The licence exception must reach the caller, and the controller must not count itself
        // started.
        assertThrows(DiffusionLicenceException.class, controller::start);
        assertFalse(controller.isStarted());
        // The failed start leaves no shutdown hook registered and asks for no exit.
        assertTrue(runtime.hooks.isEmpty());
        assertNull(runtime.exitStatus);
    }

    @Test
    void startsWithConnectorsListeningAndStopsCleanly() throws Exception {
        // One free port for each of the two connectors written below.
        final int clientPort = TestServer.freePort();
        final int otherPort = TestServer.freePort();
        Files.createDirectories(home.resolve("etc"));
        Files.copy(Path.of("home", "etc", "Server.xml"), home.resolve("etc/Server.xml"));
        // Only `Server.xml` is copied; `Connectors.xml` is written to bind both connectors to the
        // loopback address on the free ports, which is where `accepts` connects.
        Files.writeString(home.resolve("etc/Connectors.xml"),
            "<connectors>\n" +
            connector("Client Connector", clientPort) +
            connector("Other Connector", otherPort) +
            "</connectors>\n");

        final RecordingRuntime runtime = new RecordingRuntime();
        // The map swaps `LicenceLoaderImpl` for `TestLicenceLoader`, which lets startup pass the
        // licence check.
        final DiffusionController controller = new DiffusionController(
            new BootstrapConfig(home, new Properties()),
            ServerMode.STANDALONE,
            new StandaloneExitManager(runtime),
            Map.of(LicenceLoaderImpl.class, TestLicenceLoader.class));
        // The list is synchronized so that state changes can be recorded safely if the listener is
        // called off the test thread.
        final List<EmbeddedDiffusion.State> states = Collections.synchronizedList(new ArrayList<>());
        controller.addLifecycleListener(states::add);

        try {
            controller.start();
            assertTrue(controller.isStarted());
            assertTrue(awaitAccepting(clientPort, true), "client connector listens");
            assertTrue(awaitAccepting(otherPort, true), "other connector listens");
        }
        finally {
            // Shutting down in `finally` stops the server and frees both ports even when an
            // assertion above fails.
            controller.shutdown("test ends", "test");
        }

        assertTrue(controller.isStopped());
        // The listener must see exactly these four states in this order; a missing, repeated or
        // reordered state fails the test.
        assertEquals(
            List.of(
                EmbeddedDiffusion.State.STARTING,
                EmbeddedDiffusion.State.STARTED,
                EmbeddedDiffusion.State.STOPPING,
                EmbeddedDiffusion.State.STOPPED),
            states);
        // The exit request is recorded by `RecordingRuntime` instead of ending the JVM.
        assertEquals(ExitStatus.CLEAN_SHUTDOWN, runtime.exitStatus);
        // Whatever hook the start registered must be gone after shutdown.
        assertTrue(runtime.hooks.isEmpty(), "shutdown hook removed");
        // Both ports must refuse connections within ten seconds once shutdown has returned.
        assertTrue(awaitAccepting(clientPort, false), "client connector closed");
        assertTrue(awaitAccepting(otherPort, false), "other connector closed");
    }

    @Test
    void aConnectorStoppedThroughItsMBeanIsNotRunningAndAStartThatCannotBindLeavesItSo() throws Exception {
        try (TestServer server = new TestServer(home)) {
            server.start();
            final MBeanServer mbeans = ManagementFactory.getPlatformMBeanServer();
            // Names the MBean of the connector called "Client Connector"; the quoted values must
            // match the server and connector names exactly.
            final ObjectName name = new ObjectName("com.dortaria.diffusion:server=\"Diffusion\",type=Connector,name=\"Client Connector\"");

            mbeans.invoke(name, "stop", null, null);
            assertEquals(false, mbeans.getAttribute(name, "Running"));
            // Stopping through the MBean must close the connector's listening socket, not just
            // flip the attribute.
            assertTrue(awaitAccepting(server.port(0), false), "stopped connector closed");
            // Holding the connector's port on loopback makes its next start fail to bind. That
            // failure reaches the caller as an `MBeanException`, and `Running` must stay false.
            // Closing this socket at the end of the block frees the port, so the next start can
            // succeed.
            try (ServerSocket taken = new ServerSocket(server.port(0), 1, InetAddress.getLoopbackAddress())) {
                assertThrows(MBeanException.class, () -> mbeans.invoke(name, "start", null, null));
                assertEquals(false, mbeans.getAttribute(name, "Running"));
            }
            // After the port is released, the same MBean start must bind again and report
            // `Running` as true.
            mbeans.invoke(name, "start", null, null);
            assertEquals(true, mbeans.getAttribute(name, "Running"));
            assertTrue(awaitAccepting(server.port(0), true), "restarted connector listens");
        }
    }

    @Test
    void theClientStatisticsMBeanSetsHowOftenTheRunningServerLogsItsSessionCounts() throws Exception {
        try (TestServer server = new TestServer(home)) {
            server.start();
            final MBeanServer mbeans = ManagementFactory.getPlatformMBeanServer();
            final ObjectName name = new ObjectName("com.dortaria.diffusion:server=\"Diffusion\",type=ClientStatistics");

            // The new frequency is written through the MBean and must read back unchanged.
            mbeans.setAttribute(name, new Attribute("ClientOutputFrequency", 100L));
            assertEquals(100L, mbeans.getAttribute(name, "ClientOutputFrequency"));
            // The half-second pause gives the running server time to write a client statistics
            // line to `logs/Server.log` under the test home.
            Thread.sleep(500);
            assertTrue(Files.readString(home.resolve("logs/Server.log")).contains("CLIENT_STATS_STATISTICS"));
        }
    }

    /**
     * Builds one `<connector>` element with the loopback host address, so the server listens
     * exactly where `accepts` connects.
     */
    private static String connector(String name, int port) {
        return "    <connector name=\"" + name + "\">\n" +
            "        <host>" + InetAddress.getLoopbackAddress().getHostAddress() + "</host>\n" +
            "        <port>" + port + "</port>\n" +
            "    </connector>\n";
    }

    /**
     * Waits up to ten seconds for a port to accept connections, or to refuse them.
     */
    private static boolean awaitAccepting(int port, boolean accepting) throws InterruptedException {
        // Uses `nanoTime`, so a wall-clock change cannot shorten or stretch the wait. The port is
        // probed every 50 ms, and the method returns true as soon as its state matches
        // `accepting`. It returns false if the state still differs after ten seconds; for example,
        // a port that keeps listening while `accepting` is false yields false.
        final long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
        while (accepts(port) != accepting) {
            if (System.nanoTime() > deadline) {
                return false;
            }
            Thread.sleep(50);
        }
        return true;
    }

    /**
     * A refused or failed connection counts as not accepting. A connection that succeeds is closed
     * at once by try-with-resources, so probing leaves no socket open.
     */
    private static boolean accepts(int port) {
        try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), port)) {
            return socket.isConnected();
        }
        catch (IOException e) {
            return false;
        }
    }

    /**
     * Records the shutdown hooks and the exit instead of acting on the test's JVM.
     */
    private static final class RecordingRuntime extends RuntimeProxy {
        /**
         * The hook list is synchronized and the status volatile because these may be set from
         * threads other than the test's, such as the one running shutdown.
         */
        private final List<Thread> hooks = Collections.synchronizedList(new ArrayList<>());
        private volatile ExitStatus exitStatus;

        @Override
        public void addShutdownHook(Thread hook) {
            hooks.add(hook);
        }

        @Override
        public boolean removeShutdownHook(Thread hook) {
            // Returns whether the hook was present, matching `Runtime.removeShutdownHook`, so a
            // hook removed twice reports false the second time.
            return hooks.remove(hook);
        }

        @Override
        public void exit(ExitStatus status) {
            exitStatus = status;
        }
    }
}
