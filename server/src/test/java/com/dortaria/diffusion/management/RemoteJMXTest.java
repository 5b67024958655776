/*
 * Starts a test server whose Server.xml management element is replaced to enable remote JMX on the
 * loopback host, with separate registry and connection ports, then connects through the standard
 * RMI connector URL. Reading the Server MBean succeeds with the administrator's credentials, and a
 * connection with a wrong password fails with SecurityException.
 */
package com.dortaria.diffusion.management;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dortaria.diffusion.TestServer;

import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Remote JMX switched on in Server.xml, reached with the JDK's JMX client.
 */
class RemoteJMXTest {

    @TempDir
    Path home;

    @Test
    void administratorReadsTheServerMBeanAndWrongCredentialsAreRefused() throws Exception {
        final String host = InetAddress.getLoopbackAddress().getHostAddress();
        final int registryPort = TestServer.freePort();
        final int connectionPort = TestServer.freePort();
        try (TestServer server = new TestServer(home)) {
            final Path xml = server.etc("Server.xml");
            // (?s) lets .* cross line breaks, so the whole existing management element, over
            // however many lines, is replaced; the edit has to come before start for the server to
            // read it.
            Files.writeString(xml, Files.readString(xml).replaceFirst("(?s)<management .*</management>",
                "<management enabled=\"true\"><host>" + host + "</host><registry-port>" + registryPort
                    + "</registry-port><connection-port>" + connectionPort + "</connection-port></management>"));
            server.start();

            final JMXServiceURL url = new JMXServiceURL("service:jmx:rmi://" + host + ":" + connectionPort
                + "/jndi/rmi://" + host + ":" + registryPort + "/jmxrmi");
            try (JMXConnector connector = connect(url, "admin", "password")) {
                final MBeanServerConnection mbeans = connector.getMBeanServerConnection();
                final ObjectName name = new ObjectName("com.dortaria.diffusion:server=\"Diffusion\",type=Server");
                assertTrue((Long) mbeans.getAttribute(name, "UptimeMillis") >= 0);
                assertEquals(String.class, mbeans.getAttribute(name, "Uptime").getClass());
            }
            assertThrows(SecurityException.class, () -> connect(url, "admin", "wrong"));
        }
    }

    private static JMXConnector connect(JMXServiceURL url, String principal, String password) throws Exception {
        // The JMX credentials entry takes a String array of the principal followed by the
        // password.
        return JMXConnectorFactory.connect(url, Map.of(JMXConnector.CREDENTIALS, new String[] {principal, password}));
    }
}
