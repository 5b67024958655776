package com.dortaria.diffusion.management;

import com.dortaria.diffusion.api.config.KeyStoreConfig;
import com.dortaria.diffusion.api.config.ManagementConfig;
import com.dortaria.diffusion.configuration.BootstrapConfig;
import com.dortaria.diffusion.io.ssl.SSLUtils;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.server.security.authentication.AuthenticationManager;
import com.dortaria.diffusion.server.security.authorisation.model.Authorisation;

import java.io.Closeable;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.file.Path;
import java.rmi.NoSuchObjectException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.RMIServerSocketFactory;
import java.rmi.server.UnicastRemoteObject;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import javax.management.JMException;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;
import javax.management.remote.rmi.RMIConnectorServer;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.rmi.ssl.SslRMIClientSocketFactory;

import net.jcip.annotations.Immutable;

import org.slf4j.Logger;

/**
 * Manages {@link RMIConnectorServer}.
 */
@Immutable
final class RemoteJMXService implements Closeable {

    private static final Logger LOG = I18nLogger.getLogger(RemoteJMXService.class);

    // Can't shutdown RMIConnectorServer without it
    private final JMXConnectorServer rmiConnectorServer;

    // Needed to unexport the RMI registry on close
    private final Registry theRMIRegistry;

    /**
     * @param configuration the {@link ManagementConfig}.
     * @param authenticationManager authenticates the user credentials.
     * @param authorisation provides authorisation.
     * @param bootstrapConfig the {@link BootstrapConfig}.
     * @throws IOException if the service cannot start.
     * @throws SecurityException If a security manager exists and access to the platform
     * {@code MBeanServer} is not permitted.
     * @throws JMException if the access controlled {@code MBeanServer} cannot be created.
     */
    RemoteJMXService(
            ManagementConfig configuration,
            AuthenticationManager authenticationManager,
            Authorisation authorisation,
            BootstrapConfig bootstrapConfig) throws IOException, SecurityException, JMException {
        final String host = configuration.getHost();
        final int registryPort = configuration.getRegistryPort();

        final String registeredHost;
        final String connectHost;

        final Map<String, Object> env = createEnv(
                configuration,
                bootstrapConfig,
                authenticationManager);

        if (host.isEmpty()) {
            registeredHost = "0.0.0.0";
            connectHost = InetAddress.getLoopbackAddress().getHostAddress();
            theRMIRegistry = LocateRegistry.createRegistry(registryPort);
        }
        else {
            registeredHost = host;
            connectHost = host;

            /*
             * Ensure that anything we register with the RMI registry is accessible to clients
             * coming in on the proper host name.
             */
            System.getProperties().put("java.rmi.server.hostname", host);

            final RMIServerSocketFactory serverSocketFactory =
                    (RMIServerSocketFactory) env.get(RMIConnectorServer.RMI_SERVER_SOCKET_FACTORY_ATTRIBUTE);
            if (serverSocketFactory instanceof HostBindingSslSocketFactory) {
                theRMIRegistry = LocateRegistry.createRegistry(registryPort, null, new HostBindingSocketFactory(host));
            }
            else {
                theRMIRegistry = LocateRegistry.createRegistry(registryPort, null, serverSocketFactory);
            }
        }

        try {
            final JMXServiceURL url = new JMXServiceURL(
                    "service:jmx:rmi://" + registeredHost + ":" + configuration.getConnectionPort() + "/jndi/" +
                    "rmi://" + connectHost + ":" + registryPort + "/jmxrmi");

            rmiConnectorServer = JMXConnectorServerFactory
                    .newJMXConnectorServer(
                            url,
                            env,
                            new AccessControlledMBeanServerFactory(authorisation)
                                    .create(ManagementFactory.getPlatformMBeanServer()));
            rmiConnectorServer.start();

            if (rmiConnectorServer.isActive()) {
                LOG.info("MANAGEMENT_SERVICE_STARTED", url);
            }
            else {
                LOG.info("MANAGEMENT_SERVICE_NOT_STARTED");
            }
        }
        catch (IOException | JMException | RuntimeException e) {
            // Since the registry has been created above, we need to unexport it
            UnicastRemoteObject.unexportObject(theRMIRegistry, true);
            throw e;
        }
    }

    private static Map<String, Object> createEnv(
            ManagementConfig configuration,
            BootstrapConfig bootstrapConfig,
            AuthenticationManager authenticationManager)
            throws IOException {
        final Map<String, Object> env = new HashMap<>();
        final String host = configuration.getHost();

        final KeyStoreConfig keyStoreConfig = configuration.getKeystoreConfig();
        final String keyStoreFile = keyStoreConfig.getFile();
        if (keyStoreFile != null) {
            final Path resolved = bootstrapConfig.getEtcDirectory().resolve(keyStoreFile);
            final SSLContext context = SSLUtils.loadSSLContext(resolved.toString(), keyStoreConfig.getPassword());
            if (LOG.isInfoEnabled()) {
                LOG.info("JMX_TLS_KEYSTORE_LOADED", resolved.normalize());
            }
            env.put(RMIConnectorServer.RMI_CLIENT_SOCKET_FACTORY_ATTRIBUTE, new SslRMIClientSocketFactory());
            if ( !host.isEmpty()) {
                /*
                 * We provide both an SSL socket factory and an RMI server socket factory which will re-bind
                 * to the same interface as the RMI registry uses.
                 */
                env.put(RMIConnectorServer.RMI_SERVER_SOCKET_FACTORY_ATTRIBUTE,
                        new HostBindingSslSocketFactory(context, host));
            }
            else {
                env.put(
                        RMIConnectorServer.RMI_SERVER_SOCKET_FACTORY_ATTRIBUTE,
                        new HostBindingSslSocketFactory(context));
            }
        }
        else {
            if ( !host.isEmpty()) {
                /*
                 * We provide an RMI server socket factory which will re-bind to the host of the RMI registry uses.
                 */
                env.put(RMIConnectorServer.RMI_SERVER_SOCKET_FACTORY_ATTRIBUTE,
                        new HostBindingSocketFactory(host));
            }
        }

        env.put(JMXConnectorServer.AUTHENTICATOR, new DiffusionJMXAuthenticator(authenticationManager));
        return env;
    }

    @Override
    public void close() throws IOException {
        // Shutdown in opposite order to creation

        try {
            rmiConnectorServer.stop();
        }
        catch (IOException ioe) {
            LOG.warn("MANAGEMENT_SERVICE_SHUTDOWN_ERROR");
        }

        try {
            UnicastRemoteObject.unexportObject(theRMIRegistry, true);
        }
        catch (NoSuchObjectException nse) {
            LOG.warn("MANAGEMENT_SERVICE_SHUTDOWN_ERROR", nse);
        }
    }

    /**
     * Used directly to configure the RMI registry and within {@link HostBindingSslSocketFactory} to configure the
     * RMI connector server.
     */
    private static class HostBindingSocketFactory implements RMIServerSocketFactory {

        private final InetAddress inetAddress;

        HostBindingSocketFactory(String host) throws UnknownHostException {
            inetAddress = host == null ? null : InetAddress.getByName(host);
        }

        /**
         * @return the non-wildcard bound {@link InetAddress} or
         * {@code null} if wildcard and may bind to all local addresses.
         */
        protected final InetAddress getInetAddress() {
            return inetAddress;
        }

        @Override
        public ServerSocket createServerSocket(int port) throws IOException {
            return new ServerSocket(port, 0, getInetAddress());
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || !getClass().equals(o.getClass())) {
                return false;
            }
            return Objects.equals(getInetAddress(), ((HostBindingSocketFactory) o).getInetAddress());
        }

        @Override
        public int hashCode() {
            return Objects.hashCode(getInetAddress());
        }
    }

    /**
     * Used in the connector server environment to configure the RMI server.
     */
    private static final class HostBindingSslSocketFactory
                extends HostBindingSocketFactory {

        private final SSLContext context;

        /**
         * Calls {@link #HostBindingSslSocketFactory(SSLContext, String)} with a {@code null} host.
         * @param context the {@link SSLContext} used to wrap accepted sockets.
         * @throws UnknownHostException if the host cannot be resolved.
         */
        HostBindingSslSocketFactory(SSLContext context) throws UnknownHostException {
            this(context, null);
        }

        HostBindingSslSocketFactory(SSLContext context, String host)
                throws UnknownHostException {
            super(host);
            this.context = context;
        }

        @Override
        public ServerSocket createServerSocket(int port) throws IOException {
            return new SslServerSocket(port);
        }

        private final class SslServerSocket extends ServerSocket {

            private SslServerSocket(int port) throws IOException {
                super(port, 0, HostBindingSslSocketFactory.this.getInetAddress());
            }

            @Override
            public Socket accept() throws IOException {
                final SSLSocketFactory sslSocketFactory = context.getSocketFactory();
                final Socket socket = super.accept();
                final SSLSocket sslSocket = (SSLSocket) sslSocketFactory.createSocket(
                        socket,
                        socket.getInetAddress().getHostName(),
                        socket.getPort(),
                        true);
                sslSocket.setUseClientMode(false); // act as the server side of the handshake
                return sslSocket;
            }
        }

        @Override
        public int hashCode() {
            return super.hashCode() ^ (31 * context.hashCode());
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if ( !(o instanceof HostBindingSslSocketFactory)) {
                return false;
            }
            final HostBindingSslSocketFactory other = (HostBindingSslSocketFactory) o;
            return super.equals(other) && context.equals(other.context);
        }
    }
}
