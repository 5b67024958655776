/*
 * Listens on a configured TCP port and hands each accepted socket channel to worker threads that
 * validate it, condition it and register it for non-blocking reads. The constructor fixes the TLS
 * context, web server, ping scheduler and connection registrar from the configuration. The
 * synchronized start binds a non-blocking server channel and registers it with the accept selector
 * drawn from the network context pool; the synchronized stop cancels that registration and closes
 * the channel. Channels passed to channelSetup run ChannelSetupTask on the inbound pool. That task
 * draws another network context, wraps the channel in an SSLConnectionHandler and gives an
 * InboundTask to the ConnectionRegistrar. A start time of -1 marks the connector as stopped.
 */
package com.dortaria.diffusion.comms.connector;

import com.dortaria.diffusion.api.config.ConnectorConfig;
import com.dortaria.diffusion.api.config.KeyStoreConfig;
import com.dortaria.diffusion.api.config.SocketConditioningConfig;
import com.dortaria.diffusion.api.config.TimeoutsConfig;
import com.dortaria.diffusion.clients.ConnectionValidator;
import com.dortaria.diffusion.clients.manager.ClientManager;
import com.dortaria.diffusion.clients.manager.ClusterPeerSessionManager;
import com.dortaria.diffusion.clients.manager.ReverseConnectionSessionManager;
import com.dortaria.diffusion.comms.SSLConnectionHandler;
import com.dortaria.diffusion.comms.connection.NetworkContextPool;
import com.dortaria.diffusion.configuration.BootstrapConfig;
import com.dortaria.diffusion.io.nio.InboundTask;
import com.dortaria.diffusion.io.nio.NetworkChannel;
import com.dortaria.diffusion.io.nio.NetworkContext;
import com.dortaria.diffusion.io.nio.ReadChannelHandler;
import com.dortaria.diffusion.io.nio.SelectorOperations;
import com.dortaria.diffusion.io.ssl.SSLUtils;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.management.ManagementService;
import com.dortaria.diffusion.time.SystemTime;
import com.dortaria.diffusion.timeout.TimeoutSupervisor;
import com.dortaria.diffusion.util.concurrent.threads.ExecutionPool;
import com.dortaria.diffusion.utils.ConfigurationUtils;
import com.dortaria.diffusion.utils.io.IOUtils;
import com.dortaria.diffusion.webserver.WebServer;
import com.dortaria.diffusion.webserver.WebServerManager;

import java.io.IOException;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import javax.net.ssl.SSLContext;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;

/**
 * Class for networks.
 *
 * The connector configuration is taken in at its creation and can't be changed after this.
 * {@link #getConfig()} returns the configuration the connector is running with.
 */
@ThreadSafe
final class ConnectorImpl implements Connector {

    /**
     * The string used in the JMX type key which identifies this as a MXBean type for this configuration type.
     */
    private static final String JMX_TYPE = "Connector";

    private static final Logger LOG = I18nLogger.getLogger(ConnectorImpl.class);

    private final ConnectorConfig connectorConfig;

    private final ManagementService managementService;

    private final ConnectionValidator connectionValidator;

    /**
     * Millisecond timestamp of the last start, or -1 while stopped. It is volatile because
     * getUptimeMillis and getNumberOfAcceptors read it without holding the lock that start and
     * stop use.
     */
    private volatile long theStartTime = -1;

    /**
     * Null when the configuration names no keystore file.
     */
    private final SSLContext theSSLContext;

    /**
     * False only when a keystore is configured and marked mandatory, so plain connections are
     * refused only in that case.
     */
    private final boolean thisHandlesNonSSL;

    /**
     * Null when no web server is named, or when the manager cannot load the named one.
     */
    private final WebServer webServer;

    private final TimeoutsConfig timeoutConfig;

    /**
     * Provides selection for newly accepted sockets.
     */
    private final SelectorOperations acceptSelector;

    /**
     * Channel to accept new connections from.
     */
    @GuardedBy("this")
    private ServerSocketChannel serverSocketChannel;

    /**
     * The pool of threads to do work for socket channel handlers on.
     */
    private final ExecutionPool inboundThreadPool;

    /**
     * The network contexts.
     */
    private final NetworkContextPool networkContexts;

    /**
     * Flag to indicate that a warning has been logged about an excessive receive buffer setting.
     *
     * This only reports about the inbound buffer being over-sized.
     */
    private volatile boolean inputBufferOversizedWarning;

    /**
     * Scheduled against the current client sessions on each start and cancelled on each stop.
     */
    private final PingScheduler pingScheduler;

    private final ClientManager clientManager;

    /**
     * Receives every accepted channel together with its InboundTask; it is built with the
     * configured connection timeout.
     */
    private final ConnectionRegistrar connectionRegistrar;

    /**
     * Reset to zero on each start and incremented only after a channel passes validation and
     * conditioning, so rejected or failed sockets are not counted.
     */
    private final AtomicLong acceptedConnections = new AtomicLong();

    /**
     * Keeps the management bean from being registered a second time when the connector is stopped
     * and started again.
     */
    @GuardedBy("this")
    private boolean mbeanRegistered = false;

    /**
     * Queried on every call rather than cached, so the answer can change after construction.
     */
    private final BooleanSupplier isAwaitingClusterConfiguration;

    /**
     * Constructor.
     *
     * @param clientManager client manager
     * @param connectorConfig the configuration for the connector
     * @param timeoutConfig the configured connection timeouts
     * @param clusterPeerSessionManager session manager
     * @param reverseConnectionSessionManager reverse connection session manager
     * @param connectionValidator services the connector's need to determine whether a connection is allowed
     * @param managementService the management service
     * @param webServerManager web server manager
     * @param bootstrapConfig diffusion bootstrap directory configuration
     * @param backgroundThreadPool the background thread pool
     * @param timeoutSupervisor timeout supervisor
     * @param inboundThreadPool the inbound thread pool
     * @param networkContexts the network contexts
     * @param isAwaitingClusterConfiguration defines if this node should still wait for cluster configuration
     * @throws IOException if the keystore cannot be loaded _or_ there is a failure preparing the selector
     */
    ConnectorImpl(
        ConnectorConfig connectorConfig,
        TimeoutsConfig timeoutConfig,
        ManagementService managementService,
        ClientManager clientManager,
        ClusterPeerSessionManager clusterPeerSessionManager,
        ReverseConnectionSessionManager reverseConnectionSessionManager,
        ConnectionValidator connectionValidator,
        WebServerManager webServerManager,
        BootstrapConfig bootstrapConfig,
        ScheduledExecutorService backgroundThreadPool,
        TimeoutSupervisor timeoutSupervisor,
        ExecutionPool inboundThreadPool,
        NetworkContextPool networkContexts,
        BooleanSupplier isAwaitingClusterConfiguration) throws IOException {
        this.connectorConfig = connectorConfig;
        this.timeoutConfig = timeoutConfig;
        this.managementService = managementService;
        this.connectionValidator = connectionValidator;
        this.networkContexts = networkContexts;

        this.isAwaitingClusterConfiguration = isAwaitingClusterConfiguration;

        // The accept selector is the first context drawn from the pool; each accepted channel
        // later draws its own context, so reads may run on other selectors.
        acceptSelector = networkContexts.next().getSelector();

        this.clientManager = clientManager;

        KeyStoreConfig keyStore = connectorConfig.getKeyStore();
        String keyStoreFile = keyStore.getFile();
        if (keyStoreFile != null) {
            // A relative keystore path resolves against the etc directory; an absolute one stays
            // as given, following Path.resolve.
            Path resolved = bootstrapConfig.getEtcDirectory().resolve(keyStoreFile);
            theSSLContext = SSLUtils.loadSSLContext(resolved.toString(), keyStore.getPassword());
            thisHandlesNonSSL = !keyStore.isMandatory();
            if (LOG.isInfoEnabled()) {
                // The normalized path is logged, so "a/../ks.jks" appears as "ks.jks".
                LOG.info("IO_SSL_KEYSTORE_LOADED", this, resolved.normalize());
            }
        } else {
            theSSLContext = null;
            thisHandlesNonSSL = true;
        }

        String webServerName = connectorConfig.getWebServer();
        if (webServerName != null) {
            this.webServer =
                webServerManager.loadWebServer(
                    webServerName,
                    clusterPeerSessionManager,
                    reverseConnectionSessionManager,
                    backgroundThreadPool,
                    timeoutSupervisor,
                    inboundThreadPool);

            // An unknown web server is only logged; construction goes on with a null web server,
            // and start then skips the landing-page log.
            if (this.webServer == null) {
                LOG.warn("Connector {} refers to unknown web server {}", this, webServerName);
            }
        } else {
            this.webServer = null;
        }

        this.inboundThreadPool = inboundThreadPool;
        this.pingScheduler = new PingScheduler(backgroundThreadPool, connectorConfig.getSystemPingFrequency(), connectorConfig.getName());
        connectionRegistrar = new ConnectionRegistrar(backgroundThreadPool, connectorConfig.getConnectionTimeout());
    }

    @Override
    public boolean handlesNonSSL() {
        return thisHandlesNonSSL;
    }

    @Override
    public SSLContext getSSLContext() {
        return theSSLContext;
    }

    @Override
    public WebServer getWebServer() {
        return webServer;
    }

    /**
     * Reports 1 while running (non-negative start time) and 0 otherwise, because there is one
     * accepting server channel.
     */
    public int getNumberOfAcceptors() {
        if (this.theStartTime >= 0) {
            return 1;
        }
        return 0;
    }

    /**
     * Returns the configured socket output buffer size.
     *
     */
    @Override
    public int getOutputBufferSize() {
        return connectorConfig.getSocketConditioning().getOutputBufferSize();
    }

    @Override
    public String getName() {
        return connectorConfig.getName();
    }

    @Override
    public ConnectorConfig getConfig() {
        return connectorConfig;
    }

    @Override
    public TimeoutsConfig getTimeoutsConfig() {
        return timeoutConfig;
    }

    public long getTotalNumberOfConnections() {
        return acceptedConnections.get();
    }

    /**
     * Stops first and then removes the management bean registered under type "Connector" and the
     * connector name.
     */
    public void remove() {
        stop();
        managementService.unregister(JMX_TYPE, getName());
    }

    @Override
    public synchronized void start() throws IOException {
        // A second start is a no-op while the channel is open. Stop closes the channel but keeps
        // the field set, so a later start falls through and opens a new channel.
        if (serverSocketChannel != null && serverSocketChannel.isOpen()) {
            /* no op - already started */
            return;
        }
        // Set before binding so that the failure path below can put it back to -1.
        this.theStartTime = SystemTime.currentTimeMillis();

        final ConnectorConfig config = getConfig();

        String host = config.getHost();
        InetSocketAddress address;
        // A null host binds the wildcard address on the configured port.
        if (host != null) {
            address = new InetSocketAddress(host, config.getPort());
        } else {
            address = new InetSocketAddress(config.getPort());
        }

        serverSocketChannel = ServerSocketChannel.open();

        final ServerSocket serverSocket = serverSocketChannel.socket();

        final SocketConditioningConfig socketConfig = config.getSocketConditioning();

        // Set options that needed to be set before we started the server.
        // These *might* fail, so close (and null) the socket if so.
        try {
            // The receive buffer and reuse-address options have to be set before bind to apply to
            // the listening socket and, for the buffer, to the sockets it accepts.
            setReceiveBufferSize(serverSocket, socketConfig.getInputBufferSize());
            serverSocket.setReuseAddress(socketConfig.isReuseAddress());
            serverSocketChannel.socket().bind(address, config.getBacklog());

            if (LOG.isInfoEnabled()) {
                LOG.info("COMMS_CONNECTOR_CONNECTOR_STARTED", this, serverSocketChannel.socket().getLocalSocketAddress());
            }
            // Non-blocking mode is required before the channel can be registered with a selector.
            serverSocketChannel.configureBlocking(false);
        } catch (IOException e) {
            // On failure the channel is closed and nulled and the start time reset, so the next
            // start retries from scratch and getListenPort falls back to the configured port.
            serverSocketChannel.close();
            serverSocketChannel = null;
            theStartTime = -1;
            throw e;
        }

        acceptedConnections.set(0);

        // Start accepting connections
        acceptSelector.registerForAccept(this, serverSocketChannel);

        // Pings are scheduled for the sessions the client manager holds at this moment.
        pingScheduler.schedule(clientManager.getClientSessions());

        if(!mbeanRegistered) {
            managementService.register(
                new ConnectorManageable(this), ConnectorManageableMXBean.class, JMX_TYPE, getName());
            mbeanRegistered = true;
        }

        // The landing page is logged only when a web server was loaded and it serves files.
        if (Objects.nonNull(webServer) && webServer.hasFileService()) {
            logLandingPageAvailable();
        }
    }

    /**
     * Warns only when the OS grants less than requested; a grant equal to or above the request is
     * logged at trace. For example, asking for 1048576 bytes and reading back 212992 logs both
     * sizes.
     */
    private void setReceiveBufferSize(ServerSocket serverSocket, int size) throws SocketException {
        serverSocket.setReceiveBufferSize(size);
        final int actualReceiveBufferSize = serverSocket.getReceiveBufferSize();

        if (actualReceiveBufferSize < size) {
            if (LOG.isWarnEnabled()) {
                LOG.warn("COMMS_UNABLE_TO_ALLOCATE_RECEIVE_BUFFER",
                       getName(),
                       ConfigurationUtils.byteNumberToSizeConverter(size),
                       ConfigurationUtils.byteNumberToSizeConverter(actualReceiveBufferSize));
            }
        } else if (LOG.isTraceEnabled()) {
            LOG.trace("Connector '{}': allocated requested size for receive buffer: '{}'",
                this, ConfigurationUtils.byteNumberToSizeConverter(actualReceiveBufferSize));
        }
    }

    @Override
    public synchronized void stop() {
        // Stop can be called before any start: the log is skipped, while cancelling pings and the
        // null check still run.
        if (theStartTime > 0) {
            LOG.info("COMMS_CONNECTOR_CONNECTOR_STOPPED", this);
        }

        pingScheduler.cancel();

        // The field is read once into a local and is not cleared, so after stop getListenPort
        // still reads from the closed socket.
        final ServerSocketChannel ssc = serverSocketChannel;
        if (ssc != null) {
            // The selector registration is cancelled before the channel is closed.
            acceptSelector.cancel(ssc);
            IOUtils.closeQuietly(ssc);
        }

        // A negative start time marks the connector as not running
        theStartTime = -1;
    }

    @Override
    public boolean ignoresErrorsFrom(InetAddress address) {
        // Matches the textual host address exactly against the configured list, so an IPv6 entry
        // must be written in the form that getHostAddress produces.
        return connectorConfig.getIgnoreErrorsFrom().contains(address.getHostAddress());
    }

    public long getUptimeMillis() {
        long st = theStartTime;
        // Zero while stopped; a start at 1000 ms read at 4500 ms gives 3500.
        return st >= 0 ? SystemTime.currentTimeMillis() - st : 0;
    }

    @Override
    public boolean isAwaitingClusterConfiguration() {
        return isAwaitingClusterConfiguration.getAsBoolean();
    }

    @Override
    public ExecutionPool getInboundThreadPool() {
        return inboundThreadPool;
    }

    @Override
    public String toString() {
        return getName();
    }

    /**
     * Configure a socket.
     *
     * @param socket the socket to condition
     * @throws IOException if the channel could not be configured correctly
     */
    private void conditionSocket(Socket socket) throws IOException {
        // Turning linger off makes close return at once without waiting for unsent data.
        socket.setSoLinger(false, 0);

        final SocketConditioningConfig socketConfig = getConfig().getSocketConditioning();

        socket.setKeepAlive(socketConfig.isKeepAlive());

        socket.setTcpNoDelay(socketConfig.isNoDelay());

        setOutboundBufferSize(socket, socketConfig);
        setInboundBufferSize(socket, socketConfig);
    }

    /**
     * Logs at info whenever the granted send buffer differs from the request in either direction.
     * For example, asking for 65536 bytes and reading back 131072 still logs.
     */
    void setOutboundBufferSize(Socket socket, final SocketConditioningConfig socketConfig) throws SocketException {
        int sendBufferSize = socketConfig.getOutputBufferSize();
        socket.setSendBufferSize(sendBufferSize);
        int actualSendBufferSize = socket.getSendBufferSize();
        if (actualSendBufferSize != sendBufferSize) {
            if (LOG.isInfoEnabled()) {
                LOG.info("COMMS_UNABLE_TO_ALLOCATE_SEND_BUFFER",
                       getName(),
                       ConfigurationUtils.byteNumberToSizeConverter(sendBufferSize),
                       ConfigurationUtils.byteNumberToSizeConverter(actualSendBufferSize));
            }
        } else if (LOG.isTraceEnabled()) {
            LOG.trace("Connector {}: socket send buffer requested was allocated: {}",
                getName(), ConfigurationUtils.byteNumberToSizeConverter(actualSendBufferSize));
        }
    }

    /**
     * Unlike the send side, this logs only when the grant is smaller, and only until
     * inputBufferOversizedWarning is set; the flag is set only if info logging is enabled.
     */
    void setInboundBufferSize(Socket socket, final SocketConditioningConfig socketConfig)
        throws SocketException {
        int requestedReceiveBufferSize = socketConfig.getInputBufferSize();
        socket.setReceiveBufferSize(requestedReceiveBufferSize);
        int actualReceiveBufferSize = socket.getReceiveBufferSize();
        if (actualReceiveBufferSize < requestedReceiveBufferSize) {
            if (!inputBufferOversizedWarning && LOG.isInfoEnabled()) {
                LOG.info("COMMS_UNABLE_TO_ALLOCATE_RECEIVE_BUFFER",
                       getName(),
                       ConfigurationUtils.byteNumberToSizeConverter(requestedReceiveBufferSize),
                       ConfigurationUtils.byteNumberToSizeConverter(actualReceiveBufferSize));
                inputBufferOversizedWarning = true;
            }
        } else if (LOG.isTraceEnabled()) {
            LOG.trace("Connector {}: socket receive buffer requested was allocated: {}",
                getName(), ConfigurationUtils.byteNumberToSizeConverter(actualReceiveBufferSize));
        }
    }

    boolean isInputBufferOversizedWarning() {
        return inputBufferOversizedWarning;
    }

    @Override
    public void channelSetup(final SocketChannel channel) {
        // Setup runs on the inbound pool, passing the channel along with the task, rather than on
        // the thread that calls this method.
        inboundThreadPool.execute(channel, new ChannelSetupTask(channel));
    }

    /**
     * Logs out the address to access the embedded landing page on.
     */
    private void logLandingPageAvailable() {
        if (LOG.isInfoEnabled()) {
            // The TLS template is chosen whenever a keystore file is configured, whether or not
            // the keystore is mandatory.
            final String template =
                connectorConfig.getKeyStore().getFile() == null ? "COMMS_CONNECTOR_LANDING_PAGE_AVAILABLE" : "COMMS_CONNECTOR_LANDING_PAGE_AVAILABLE_TLS";
            // With no configured host the socket is bound to every interface, so one line is
            // logged for each interface address.
            if (connectorConfig.getHost() == null) {
                getInterfaceAddresses().forEach(address -> LOG.info(template, address, connectorConfig.getPort()));
            } else {
                LOG.info(template, connectorConfig.getHost(), connectorConfig.getPort());
            }
        }
    }

    /**
     * Returns all interface addresses except special such as link-local for IPv6.
     *
     * @return list of network addresses
     */
    @SuppressWarnings("TypeMayBeWeakened")
    private static List<String> getInterfaceAddresses() {
        // Drops multicast, loopback and IPv6 link-local addresses, strips any IPv6 zone suffix and
        // brackets IPv6 hosts; for example "2001:db8::1%eth0" becomes "[2001:db8::1]". If the
        // interfaces cannot be listed, the only entry is "localhost".
        try {
            final List<NetworkInterface> networkInterfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            return networkInterfaces
                .stream()
                .flatMap(inf -> Collections.list(inf.getInetAddresses()).stream())
                .filter(address -> !address.isMulticastAddress())
                .filter(address -> !address.isLoopbackAddress())
                .filter(address -> !(address instanceof Inet6Address && address.isLinkLocalAddress()))
                .map(address -> address instanceof Inet6Address ?
                                    "[" + address.getHostAddress().split("%")[0] + "]" : address.getHostAddress())
                .collect(Collectors.toList());
        } catch (SocketException e) {
            return Collections.singletonList("localhost");
        }
    }

    /**
     * Setup an accepted socket channel for non-blocking inbound operation in a thread pool.
     */
    private final class ChannelSetupTask implements Runnable {

        private final SocketChannel channel;

        private ChannelSetupTask(SocketChannel channel) {
            this.channel = channel;
        }

        @Override
        public void run() {
            // The peer address is checked before any socket option is set; a rejected channel is
            // closed quietly and does not count as accepted.
            InetSocketAddress remoteAddress = (InetSocketAddress) channel.socket().getRemoteSocketAddress();
            if (!connectionValidator.isConnectionAllowed(connectorConfig, remoteAddress)) {
                if (LOG.isDebugEnabled()) {
                    LOG.debug("Connector '{}' rejected connection from {}", getName(), remoteAddress);
                }
                IOUtils.closeQuietly(channel);
                return;
            }

            // Condition socket
            try {
                // The accepted channel is already connected, so finishConnect completes at once.
                // Any IOException here closes the channel and drops it without logging.
                conditionSocket(channel.socket());
                channel.finishConnect();
                channel.configureBlocking(false);
            } catch (IOException e) {
                IOUtils.closeQuietly(channel);
                return;
            }

            ConnectorImpl.this.acceptedConnections.incrementAndGet();

            // Select a selector to create an inbound task
            final NetworkContext networkContext = networkContexts.next();
            // Select transport
            final SocketConditioningConfig socketConditioning = getConfig().getSocketConditioning();
            // The configured input buffer size also sizes the InboundTask's read buffer.
            final int inputBufferSize = socketConditioning.getInputBufferSize();
            // Every connection starts with an SSLConnectionHandler, even when no keystore is
            // configured. It receives this connector and a NetworkChannel bound to the context
            // chosen above.
            final ReadChannelHandler initialHandler =
                new SSLConnectionHandler(ConnectorImpl.this, new NetworkChannel(channel, networkContext));

            // Create inbound task and register it with selector
            connectionRegistrar.register(ConnectorImpl.this,
                    networkContext.getSelector(),
                    channel,
                    new InboundTask(inboundThreadPool, inputBufferSize, initialHandler));
        }
    }

    @Override
    public ClientManager getClientManager() {
        return clientManager;
    }

    @Override
    public synchronized int getListenPort() {
        // Prefers the port the socket is actually bound to, which differs from the configured one
        // when port 0 asks the OS to choose a port.
        ServerSocketChannel ssc = serverSocketChannel;
        return ssc != null ? ssc.socket().getLocalPort() : getConfig().getPort();
    }
}
