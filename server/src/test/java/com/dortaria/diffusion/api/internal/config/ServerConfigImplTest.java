/*
 * Checks that validating an empty configuration against a licence with one core and an exceeded
 * CPU limit fills in default queues, thread pools, two connectors and one multiplexer, and that
 * locking the configuration then refuses changes.
 */
package com.dortaria.diffusion.api.internal.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.dortaria.diffusion.api.config.ConfigException;
import com.dortaria.diffusion.api.config.ConnectorConfig;
import com.dortaria.diffusion.licence.LicenceQuery;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/**
 * The defaults that {@link ServerConfigImpl#validate} fills in for an empty configuration.
 */
class ServerConfigImplTest {

    /** A licence whose CPU limit is exceeded, with one licensed core. */
    private static final LicenceQuery ONE_CORE = (LicenceQuery) Proxy.newProxyInstance(
        LicenceQuery.class.getClassLoader(), new Class<?>[] {LicenceQuery.class},
        (proxy, method, args) -> switch (method.getName()) {
            // Only these two methods answer; any other call on the licence fails the test with
            // that method's name, so validate may consult the licence through these alone.
            case "isCPULimitExceeded" -> true;
            case "getCpuCores" -> 1;
            default -> throw new AssertionError(method.getName());
        });

    @Test
    void validateFillsInDefaults() throws ConfigException {
        final ServerConfigImpl config = new ServerConfigImpl();
        config.validate(ONE_CORE);

        assertEquals("DefaultQueue", config.getQueues().getDefaultQueue());
        assertEquals(100000, config.getQueues().getQueue("LargeQueue").getMaximumDepth());
        assertEquals("InboundThreadPool", config.getThreads().getInboundPool());
        assertEquals(6, config.getThreads().getPool("InboundThreadPool").getSize());
        final List<ConnectorConfig> connectors = config.getConnectors();
        // Two default connectors, in this order.
        assertEquals(List.of(8080, 8090),
            connectors.stream().map(ConnectorConfig::getPort).collect(Collectors.toList()));
        // The first connector names its web server, and that name must match the first web
        // server's.
        assertEquals(config.getWebServers().get(0).getName(), connectors.get(0).getWebServer());
        // With the CPU limit exceeded and one licensed core, the test expects a single
        // multiplexer.
        assertEquals(1, config.getMultiplexerConfiguration().getSize());

        // After locking, adding a queue must throw ConfigException.
        config.setLocked(true);
        assertThrows(ConfigException.class, () -> config.getQueues().addQueue("Other"));
    }
}
