package com.dortaria.diffusion;

import com.dortaria.diffusion.api.config.ServerConfig;
import com.dortaria.diffusion.configuration.BootstrapConfig;
import com.dortaria.diffusion.licence.agent.LicenceLoaderImpl;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * A whole server for tests, started behind the licence check: a copy of the shipped home in a
 * folder of the test's, each connector of its Connectors.xml moved to a free loopback port,
 * and {@link TestLicenceLoader} in place of the licence loader unless the test gives another.
 */
public final class TestServer implements AutoCloseable {

    private static final Pattern PORT = Pattern.compile("<port>\\d+</port>");
    private static final AtomicInteger NEXT_PORT = new AtomicInteger(20000 + ThreadLocalRandom.current().nextInt(10000));

    private final Path home;
    private final List<Integer> ports = new ArrayList<>();
    private final Map<Class<?>, Class<?>> overrides = new HashMap<>(Map.of(LicenceLoaderImpl.class, TestLicenceLoader.class));
    private DiffusionController controller;

    /**
     * Copies the shipped home into a folder and gives its connectors free loopback ports.
     *
     * @param home the folder of the test's to copy the home into
     */
    public TestServer(Path home) throws IOException {
        this.home = home;
        final Path shipped = Path.of("home");
        try (Stream<Path> files = Files.walk(shipped)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                final Path target = home.resolve(shipped.relativize(file).toString());
                if (Files.isDirectory(file)) {
                    Files.createDirectories(target);
                }
                else {
                    Files.copy(file, target);
                }
            }
        }
        final Path connectors = etc("Connectors.xml");
        final Matcher matcher = PORT.matcher(Files.readString(connectors));
        final StringBuilder text = new StringBuilder();
        while (matcher.find()) {
            ports.add(freePort());
            matcher.appendReplacement(text, "<host>" + InetAddress.getLoopbackAddress().getHostAddress() + "</host><port>"
                + ports.get(ports.size() - 1) + "</port>");
        }
        matcher.appendTail(text);
        Files.writeString(connectors, text);
    }

    /**
     * @param name the name of a file in the home's {@code etc} folder
     * @return its path, to read or write before the server starts
     */
    public Path etc(String name) {
        return home.resolve("etc").resolve(name);
    }

    /**
     * @param index the index of a connector in Connectors.xml
     * @return the free port that it was given
     */
    public int port(int index) {
        return ports.get(index);
    }

    /**
     * Replaces a component's class, as the controller's overrides do.
     *
     * @return this
     */
    public TestServer override(Class<?> component, Class<?> replacement) {
        overrides.put(component, replacement);
        return this;
    }

    /**
     * @return the server's configuration, read from the home, to change before the server starts
     */
    public ServerConfig config() throws Exception {
        return controller().getServerConfig();
    }

    /**
     * Starts the server, logging as the home's configuration says.
     *
     * @return the started controller
     */
    public DiffusionController start() throws Exception {
        controller().start();
        return controller;
    }

    private DiffusionController controller() throws Exception {
        if (controller != null) {
            return controller;
        }
        DiffusionServer.configureLogging(home);
        controller = new DiffusionController(
            new BootstrapConfig(home, new Properties()),
            ServerMode.STANDALONE,
            new StandaloneExitManager(new RuntimeProxy() {
                @Override
                public void addShutdownHook(Thread hook) {
                }

                @Override
                public boolean removeShutdownHook(Thread hook) {
                    return true;
                }

                @Override
                public void exit(ExitStatus status) {
                }
            }),
            overrides);
        return controller;
    }

    @Override
    public void close() {
        if (controller != null && controller.isStarted()) {
            controller.shutdown("test ends", "test");
        }
    }

    /**
     * @return a loopback port that is free now, below the range the system takes ports of outgoing
     *         connections from, so that none takes it before the server binds it
     */
    public static int freePort() {
        while (true) {
            try (ServerSocket socket = new ServerSocket(NEXT_PORT.getAndIncrement(), 1, InetAddress.getLoopbackAddress())) {
                return socket.getLocalPort();
            }
            catch (IOException e) {
                // taken: try the next
            }
        }
    }
}
