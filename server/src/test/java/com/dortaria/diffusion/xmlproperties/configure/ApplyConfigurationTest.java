/*
 * Writes Env.xml, Server.xml and Connectors.xml into a temporary etc directory and loads them
 * through the XML loader with bootstrap properties. The result is applied to a fresh
 * ServerConfigImpl and the values are checked. The ${name} and ${queue} variables are filled from
 * Env.xml unless a bootstrap property of the same name exists. Sizes and durations with units come
 * out in bytes and milliseconds. An unknown element or malformed XML makes loading fail with
 * ConfigException.
 */
package com.dortaria.diffusion.xmlproperties.configure;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.dortaria.diffusion.api.config.ConfigException;
import com.dortaria.diffusion.api.config.ConnectorConfig;
import com.dortaria.diffusion.api.internal.config.ServerConfigImpl;
import com.dortaria.diffusion.configuration.BootstrapConfig;
import com.dortaria.diffusion.xmlproperties.XmlConfigurationLoaderImpl;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Loading the etc/ XML files through {@link XmlConfigurationLoaderImpl} and applying them with
 * {@link ApplyConfiguration}.
 */
class ApplyConfigurationTest {

    /**
     * ${name} is defined only in Env.xml, so the server name comes from there.
     */
    private static final String SERVER = "<server>\n"
        + "  <server-name>${name}</server-name>\n"
        + "  <max-message-size>1m</max-message-size>\n"
        + "  <client-queues>\n"
        + "    <default-queue-definition>DefaultQueue</default-queue-definition>\n"
        + "    <queue-definition name=\"DefaultQueue\"><max-depth>1000</max-depth></queue-definition>\n"
        + "  </client-queues>\n"
        + "  <connection-timeouts><connection-timeout>5s</connection-timeout></connection-timeouts>\n"
        + "  <thread-pools>\n"
        + "    <inbound-thread-pool>Inbound</inbound-thread-pool>\n"
        + "    <thread-pool-definition name=\"Inbound\"><size>4</size></thread-pool-definition>\n"
        + "  </thread-pools>\n"
        + "</server>\n";

    /**
     * ${queue} is defined both in Env.xml as OtherQueue and in the bootstrap properties as
     * DefaultQueue. The expected value DefaultQueue shows which source wins.
     */
    private static final String CONNECTORS = "<connectors>\n"
        + "  <connector name=\"Client Connector\">\n"
        + "    <port>9091</port>\n"
        + "    <queue-definition>${queue}</queue-definition>\n"
        + "    <system-ping-frequency>90s</system-ping-frequency>\n"
        + "  </connector>\n"
        + "</connectors>\n";

    @TempDir
    Path home;

    private ServerConfigImpl apply(String server) throws IOException, ConfigException {
        // createDirectories accepts an existing directory, so apply can be called twice within one
        // test, as the invalid-XML test does.
        final Path etc = Files.createDirectories(home.resolve("etc"));
        Files.writeString(etc.resolve("Env.xml"), "<env><property name=\"name\">Test server</property>"
            + "<property name=\"queue\">OtherQueue</property></env>");
        Files.writeString(etc.resolve("Server.xml"), server);
        Files.writeString(etc.resolve("Connectors.xml"), CONNECTORS);
        final Properties properties = new Properties();
        // Bootstrap properties take precedence over the variables of Env.xml.
        properties.setProperty("queue", "DefaultQueue");
        final BootstrapConfig bootstrap = new BootstrapConfig(home, properties);

        final ServerConfigImpl config = new ServerConfigImpl();
        // The loader is built from the same bootstrap whose properties are then passed to
        // configureServer.
        new ApplyConfiguration(new XmlConfigurationLoaderImpl(bootstrap, getClass().getClassLoader()))
            .configureServer(config, bootstrap.getProperties());
        return config;
    }

    @Test
    void appliesServerAndConnectorsWithVariables() throws Exception {
        final ServerConfigImpl config = apply(SERVER);

        assertEquals("Test server", config.getServerName());
        // 1m = 1 × 1024 × 1024 = 1,048,576 bytes.
        assertEquals(1024 * 1024, config.getMaximumMessageSize());
        assertEquals("DefaultQueue", config.getQueues().getDefaultQueue());
        assertEquals(1000, config.getQueues().getQueue("DefaultQueue").getMaximumDepth());
        // 5s becomes 5000 ms, and 90s below becomes 90,000 ms.
        assertEquals(5000, config.getTimeouts().getConnectionTimeout());
        // The inbound pool is looked up by its name, Inbound, whose definition sets size 4.
        assertEquals(4, config.getThreads().getPool(config.getThreads().getInboundPool()).getSize());
        final List<ConnectorConfig> connectors = config.getConnectors();
        assertEquals(1, connectors.size());
        assertEquals("Client Connector", connectors.get(0).getName());
        assertEquals(9091, connectors.get(0).getPort());
        assertEquals("DefaultQueue", connectors.get(0).getQueueDefinition());
        assertEquals(90_000, connectors.get(0).getSystemPingFrequency());
    }

    @Test
    void invalidXmlGivesConfigException() {
        assertThrows(ConfigException.class,
            () -> apply(SERVER.replace("<max-message-size>", "<no-such-element/><max-message-size>")));
        // The server-name element is never closed, so the XML is malformed and cannot be parsed.
        assertThrows(ConfigException.class, () -> apply("<server><server-name>x</server>"));
    }
}
