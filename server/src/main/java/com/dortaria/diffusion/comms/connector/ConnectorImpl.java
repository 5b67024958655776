/*
 * Listens for TCP connections on one configured host and port and hands each accepted socket to a
 * network context for reading. The constructor settles the fixed parts up front: the optional TLS
 * context from a keystore, the optional web server, and a ping scheduler and connection registrar
 * that share the background pool. start binds a non-blocking server socket and registers it with
 * an accept selector. Each accepted channel comes back through channelSetup, which runs
 * ChannelSetupTask on the inbound pool: check the peer, condition the socket, pick a context, wrap
 * it in an SSL-aware handler and pass it to the registrar. start and stop are synchronized around
 * serverSocketChannel, while the volatile theStartTime carries running state to unsynchronized
 * readers such as uptime and the acceptor count.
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
 * An acceptor node.
 *
 */
@ThreadSafe
final class ConnectorImpl implements Connector {

    /**
     * Type key for the management bean; start registers and remove unregisters with this key plus
     * getName(), so both must use the same pair.
     */
    private static final String JMX_TYPE = "Connector";

    /**
     * I18n logger.
     */
    private static final Logger LOG = I18nLogger.getLogger(ConnectorImpl.class);

    /**
     * A counter of connections accepted since the connector was last started.
     */
    private final AtomicLong acceptedConnections = new AtomicLong();

    /**
     * Read again at each start and for each accepted connection, not copied into fields, so socket
     * conditioning values come from it at that moment.
     */
    private final ConnectorConfig connectorConfig;
    private final ManagementService managementService;
    private final ConnectionValidator connectionValidator;

    /**
     * The start time, where {@code -1} means not timed, where {@code 0} means
     * stopped, and where anything {@code > 0} means running since the given
     * millisecond value.
     */
    private volatile long theStartTime = -1;

    /**
     * Null when the keystore names no file; in that case thisHandlesNonSSL is true.
     */
    private final SSLContext theSSLContext;

    /**
     * False only when a keystore file is configured and marked mandatory.
     */
    private final boolean thisHandlesNonSSL;

    private final WebServer webServer;
    private final TimeoutsConfig timeoutConfig;
    /**
     * The selector of the first context the pool hands out during construction; it stays fixed for
     * this connector's life and is used both to register and to cancel the server channel.
     */
    private final SelectorOperations acceptSelector;

    // Only manipulated via synchronized methods
    @GuardedBy("this")
    private ServerSocketChannel serverSocketChannel;
    /**
     * Runs ChannelSetupTask for each accepted channel and is also passed to every InboundTask
     * created for the channel.
     */
    private final ExecutionPool inboundThreadPool;
    private final NetworkContextPool networkContexts;
    /**
     * Set after the first logged report of an undersized receive buffer, so later connections do
     * not repeat it; volatile because setup tasks write it from inbound pool threads.
     */
    private volatile boolean inputBufferOversizedWarning;
    /**
     * Scheduled in start with the current client sessions and cancelled in stop.
     */
    private final PingScheduler pingScheduler;
    private final ClientManager clientManager;
    /**
     * Built with the configured connection timeout; receives every channel that passes validation
     * and socket conditioning.
     */
    private final ConnectionRegistrar connectionRegistrar;

    // Only manipulated via synchronized methods
    @GuardedBy("this")
    private boolean mbeanRegistered = false;
    /**
     * Evaluated again on each call of isAwaitingClusterConfiguration rather than cached.
     */
    private final BooleanSupplier isAwaitingClusterConfiguration;

    /**
     * Constructor.
     *
     * @param connectorConfig the core configuration for this connector
     * @param timeoutConfig the timeout configuration for this connector
     * @param managementService the management service
     * @param clientManager
     * @param clusterPeerSessionManager
     * @param reverseConnectionSessionManager
     * @param connectionValidator the connection validator for pre-approving
     * all inbound connection requests for this connector
     * @param webServerManager the webserver manager for loading configured web
     * services and file servers
     * @param bootstrapConfig
     * @param backgroundThreadPool
     * @param timeoutSupervisor the timeout supervisor for scheduling timed
     * units of work
     * @param inboundThreadPool the inbound thread pool - essentially the thread
     * pool used for messaging
     * @param networkContexts the collected network contexts that are
     * servicing this connector
     * @param isAwaitingClusterConfiguration checks to see if the cluster
     * config has not yet been loaded
     *
     * @throws IOException in the event of a socket layer problem
     */
    ConnectorImpl(
            final ConnectorConfig connectorConfig,
            final TimeoutsConfig timeoutConfig,
            final ManagementService managementService,
            final ClientManager clientManager,
            final ClusterPeerSessionManager clusterPeerSessionManager,
            final ReverseConnectionSessionManager reverseConnectionSessionManager,
            final ConnectionValidator connectionValidator,
            final WebServerManager webServerManager,
            final BootstrapConfig bootstrapConfig,
            final ScheduledExecutorService backgroundThreadPool,
            final TimeoutSupervisor timeoutSupervisor,
            final ExecutionPool inboundThreadPool,
            final NetworkContextPool networkContexts,
            final BooleanSupplier isAwaitingClusterConfiguration) throws IOException {

        this.connectorConfig = connectorConfig;
        this.timeoutConfig = timeoutConfig;
        this.managementService = managementService;
        this.connectionValidator = connectionValidator;
        this.networkContexts = networkContexts;
        this.isAwaitingClusterConfiguration = isAwaitingClusterConfiguration;
        // Calling next() here also advances the pool's selection, so the accept selector is one of
        // the pooled contexts' selectors.
        this.acceptSelector = networkContexts.next().getSelector();
        this.clientManager = clientManager;

        final KeyStoreConfig keyStore = connectorConfig.getKeyStore();
        final String keyStoreFile = keyStore.getFile();

        // A relative keystore name resolves against the etc directory, so "keystore.jks" is loaded
        // from inside etc.
        if (keyStoreFile != null) {
            final Path resolved = bootstrapConfig.getEtcDirectory().resolve(keyStoreFile);
            theSSLContext = SSLUtils.loadSSLContext(resolved.toString(), keyStore.getPassword());
            // A mandatory keystore makes the connector refuse plain connections; an optional one
            // allows both.
            thisHandlesNonSSL = !keyStore.isMandatory();

            if (LOG.isInfoEnabled()) {
                LOG.info("IO_SSL_KEYSTORE_LOADED", this, resolved.normalize());
            }
        }
        else {
            theSSLContext = null;
            thisHandlesNonSSL = true;
        }

        final String webServerName = connectorConfig.getWebServer();

        if (webServerName != null) {
            // loadWebServer can return null for an unknown name; the connector then runs without a
            // web server and only logs a warning.
            webServer = webServerManager.loadWebServer(
                webServerName,
                clusterPeerSessionManager,
                reverseConnectionSessionManager,
                backgroundThreadPool,
                timeoutSupervisor,
                inboundThreadPool);

            if (webServer == null && LOG.isWarnEnabled()) {
                LOG.warn(
                    "CONNECTOR_UNKNOWN_WEB_SERVER",
                    connectorConfig.getName(),
                    webServerName);
            }
        }
        else {
            webServer = null;
        }
        this.inboundThreadPool = inboundThreadPool;
        // The ping scheduler and the registrar share backgroundThreadPool for their timed work.
        pingScheduler = new PingScheduler(
            backgroundThreadPool,
            connectorConfig.getSystemPingFrequency(),
            connectorConfig.getName()
        );

        connectionRegistrar = new ConnectionRegistrar(
            backgroundThreadPool,
            connectorConfig.getConnectionTimeout()
        );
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
     * How many interfaces on which this connector is listening.
     *
     * @return {@code 1} if the connector has been started, {@code 0} if not.
     */
    public int getNumberOfAcceptors() {
        // Both -1 (never started) and 0 (stopped) report no acceptor; only a recorded start time
        // counts.
        if (theStartTime > 0) {
            return 1;
        }

        return 0;
    }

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

    /**
     * Obtain the timeouts configuration.
     *
     * @return the timeouts configuration.
     */
    @Override
    public TimeoutsConfig getTimeoutsConfig() {
        return timeoutConfig;
    }

    /**
     * Counts only since the last start, because start resets it to 0.
     */
    public long getTotalNumberOfConnections() {
        return acceptedConnections.get();
    }

    /**
     * Stops before unregistering so the bean is not removed while the server channel is still
     * open.
     */
    public void remove() {
        stop();
        managementService.unregister(JMX_TYPE, getName());
    }

    @Override
    public synchronized void start() throws IOException {
        // Makes start idempotent while listening; a channel that was closed by stop or by a failed
        // start does not block a restart.
        if (serverSocketChannel != null && serverSocketChannel.isOpen()) {
            return;
        }

        final ConnectorConfig config = getConfig();
        final String host = config.getHost();

        // if no host is specified, the socket channel will be created
        // on all available interfaces
        final InetSocketAddress address;
        // With no host the address is the wildcard, so the socket binds on every local interface.
        if (host != null) {
            address = new InetSocketAddress(host, config.getPort());
        }
        else {
            address = new InetSocketAddress(config.getPort());
        }

        serverSocketChannel = ServerSocketChannel.open();

        final ServerSocket serverSocket = serverSocketChannel.socket();
        final SocketConditioningConfig socketConfig = config.getSocketConditioning();

        try {
            // The receive buffer is sized before bind because, for ServerSocket, windows above 64K
            // apply to accepted sockets only when set before binding.
            setReceiveBufferSize(serverSocket, socketConfig.getInputBufferSize());
            serverSocket.setReuseAddress(socketConfig.isReuseAddress());
            serverSocketChannel.socket().bind(address, config.getBacklog());
            if (LOG.isInfoEnabled()) {
                LOG.info(
                    "COMMS_CONNECTOR_CONNECTOR_STARTED",
                    this,
                    serverSocketChannel.socket().getLocalSocketAddress());
            }
            // The channel must be non-blocking before registerForAccept hands it to a selector.
            serverSocketChannel.configureBlocking(false);
        }
        catch (IOException e) {
            // Closing and nulling the channel on failure lets a later start try again instead of
            // taking the early return.
            serverSocketChannel.close();
            serverSocketChannel = null;
            throw e;
        }

        // The start time is recorded only after the bind succeeds, so a failed start leaves the
        // previous value unchanged.
        theStartTime = SystemTime.currentTimeMillis();

        acceptedConnections.set(0);

        // Registration comes after the count reset, so no connection accepted in this run is wiped
        // by it.
        acceptSelector.registerForAccept(
            this,
            serverSocketChannel);

        // Pings are scheduled against the client manager's sessions; stop cancels them.
        pingScheduler.schedule(clientManager.getClientSessions());

        // Single use JMX registration
        if (!mbeanRegistered) {
            // mbeanRegistered stays true across stop and start, so a restart reuses the existing
            // bean instead of registering a duplicate.
            managementService.register(
                new ConnectorManageable(this),
                ConnectorManageableMXBean.class,
                JMX_TYPE,
                getName());
            mbeanRegistered = true;
        }

        // The landing page message is logged only when a web server was resolved and it serves
        // files.
        if (Objects.nonNull(webServer) && webServer.hasFileService()) {
            logLandingPageAvailable();
        }
    }

    /**
     * Asks for a size on the server socket and reads back what the platform granted; for example,
     * asking for 1048576 and getting 212992 logs a warning that carries both numbers.
     */
    private void setReceiveBufferSize(ServerSocket serverSocket, int size) throws SocketException {
        serverSocket.setReceiveBufferSize(size);
        final int actualReceiveBufferSize = serverSocket.getReceiveBufferSize();
        if (actualReceiveBufferSize < size) {
            if (LOG.isWarnEnabled()) {
                LOG.warn(
                    "COMMS_UNABLE_TO_ALLOCATE_RECEIVE_BUFFER",
                    new Object[] {getName(), size, actualReceiveBufferSize});
            }
        }
        else if (LOG.isTraceEnabled()) {
            LOG.trace("Connector '{}': allocated requested size for receive buffer: '{}'", this, actualReceiveBufferSize);
        }
    }

    @Override
    public synchronized void stop() {
        // The stop message appears only if the connector was running.
        if (theStartTime > 0) {
            LOG.info("COMMS_CONNECTOR_CONNECTOR_STOPPED", this);
        }

        pingScheduler.cancel();

        // The field is not cleared, but the closed channel makes start's isOpen check fail, so a
        // restart opens a new one.
        final ServerSocketChannel ssc = serverSocketChannel;
        if (ssc != null) {
            acceptSelector.cancel(ssc);
            IOUtils.closeQuietly(ssc);
        }

        // Set to 0 even if start never ran, which turns the initial -1 into "stopped".
        theStartTime = 0;
    }

    @Override
    public boolean ignoresErrorsFrom(final InetAddress address) {
        return connectorConfig.getIgnoreErrorsFrom().contains(address.getHostAddress());
    }

    public long getUptimeMillis() {
        // Reading the volatile once keeps the check and the subtraction on the same value if stop
        // runs in between.
        final long startTime = theStartTime;
        if (startTime > 0) {
            return SystemTime.currentTimeMillis() - startTime;
        }

        return 0;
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
        return this.getName();
    }

    /**
     * Configure a socket's TCP behaviour.
     *
     * @param socket the socket to be configured.
     *
     * @throws IOException if there is a problem reading the size of the
     * buffers.
     */
    private void conditionSocket(final Socket socket) throws IOException {

        // Turn off TCP linger - exact value is irrelevant
        socket.setSoLinger(false, 0);

        // Set socket conditioning from configuration
        final SocketConditioningConfig socketConfig = getConfig().getSocketConditioning();
        // Keep-alive and Nagle settings come from configuration; the buffer sizes are then
        // requested and checked, send first and then receive.
        socket.setKeepAlive(socketConfig.isKeepAlive());
        socket.setTcpNoDelay(socketConfig.isNoDelay());
        setOutboundBufferSize(socket, socketConfig);
        setInboundBufferSize(socket, socketConfig);
    }

    /**
     * Requests the configured send buffer and reads back the granted size; a smaller grant is
     * reported at info level for every connection.
     */
    void setOutboundBufferSize(final Socket socket,
        final SocketConditioningConfig socketConfig) throws SocketException {
        // set the output buffer size, checking
        // to see if the requested value was set
        final int sendBufferSize = socketConfig.getOutputBufferSize();

        // set the requested buffer size
        socket.setSendBufferSize(sendBufferSize);

        // check what was actually set
        final int actualSendBufferSize = socket.getSendBufferSize();
        if (actualSendBufferSize < sendBufferSize) {
            if (LOG.isInfoEnabled()) {
                LOG.info(
                    "COMMS_UNABLE_TO_ALLOCATE_SEND_BUFFER",
                    new Object[] {getName(), sendBufferSize, actualSendBufferSize});
            }
        }
        else if (LOG.isTraceEnabled()) {
            LOG.trace(
                "Connector {}: socket send buffer requested was allocated: {}",
                getName(),
                actualSendBufferSize);
        }
    }

    /**
     * Like setOutboundBufferSize, but the undersized-receive report is limited to one per
     * connector by inputBufferOversizedWarning.
     */
    void setInboundBufferSize(final Socket socket,
        final SocketConditioningConfig socketConfig) throws SocketException {
        // set the input buffer size, checking
        // to see if the requested value was set
        final int requestedReceiveBufferSize = socketConfig.getInputBufferSize();

        // set the requested buffer size
        socket.setReceiveBufferSize(requestedReceiveBufferSize);

        // check what was actually allocated
        final int actualReceiveBufferSize = socket.getReceiveBufferSize();
        if (actualReceiveBufferSize < requestedReceiveBufferSize) {
            if (!inputBufferOversizedWarning) {
                if (LOG.isInfoEnabled()) {
                    LOG.info(
                        "COMMS_UNABLE_TO_ALLOCATE_RECEIVE_BUFFER",
                        new Object[] {getName(), requestedReceiveBufferSize, actualReceiveBufferSize});
                    // The flag is set only when info logging is enabled, so with info off it stays
                    // false and the check runs on every connection.
                    inputBufferOversizedWarning = true;
                }
            }
        }
        else if (LOG.isTraceEnabled()) {
            LOG.trace(
                "Connector {}: socket receive buffer requested was allocated: {}",
                getName(),
                actualReceiveBufferSize);
        }
    }

    /**
     * Package-private view of the warn-once flag.
     */
    boolean isInputBufferOversizedWarning() {
        return inputBufferOversizedWarning;
    }

    @Override
    public void channelSetup(SocketChannel channel) {
        // Validation and socket conditioning run on the inbound pool, not on the thread that
        // called channelSetup.
        inboundThreadPool.execute(channel, new ChannelSetupTask(channel));
    }

    /**
     * Per-channel setup work; it reads the outer connector's validator, config, pools and
     * registrar.
     */
    private final class ChannelSetupTask implements Runnable {
        private final SocketChannel channel;

        private ChannelSetupTask(SocketChannel channel) {
            this.channel = channel;
        }

        @Override
        public void run() {
            // Check the peer connection we received
            final InetSocketAddress remoteAddress = (InetSocketAddress)channel.socket().getRemoteSocketAddress();
            // A rejected peer is closed before any conditioning and is not counted in
            // acceptedConnections.
            if (!connectionValidator.isConnectionAllowed(connectorConfig, remoteAddress)) {
                // We're rejecting the connection ...
                if (LOG.isDebugEnabled()) {
                    LOG.debug("Connector '{}' rejected connection from {}", getName(), remoteAddress);
                }
                IOUtils.closeQuietly(channel);
            }
            else {
                try {
                    conditionSocket(channel.socket());
                    // The channel is made non-blocking here because the registrar later registers
                    // it with a context selector.
                    channel.finishConnect();
                    channel.configureBlocking(false);
                }
                catch (IOException e) {
                    // A conditioning or configure failure closes the channel and returns before
                    // counting or registration.
                    IOUtils.closeQuietly(channel);
                    return;
                }

                // Increment the number of accepted connections
                acceptedConnections.incrementAndGet();

                // Select a NetworkContext to service this new connection
                final NetworkContext networkContext = networkContexts.next();
                // The configured input buffer size also sets the buffer size of the InboundTask
                // that reads this channel.
                final SocketConditioningConfig socketConditioning = getConfig().getSocketConditioning();
                final int inputBufferSize = socketConditioning.getInputBufferSize();
                // Every accepted connection starts with an SSLConnectionHandler over a
                // NetworkChannel bound to the chosen context.
                final ReadChannelHandler initialHandler = new SSLConnectionHandler(
                    ConnectorImpl.this,
                    new NetworkChannel(channel, networkContext));

                // Move the prospective connection into
                // our connection registrar for the selected NetworkContext.
                connectionRegistrar.register(
                    ConnectorImpl.this,
                    networkContext.getSelector(),
                    channel,
                    new InboundTask(inboundThreadPool, inputBufferSize, initialHandler));
            }
        }
    }

    @Override
    public ClientManager getClientManager() {
        return clientManager;
    }

    /**
     * Synchronized so it sees the channel that start or stop last set.
     */
    @Override
    public synchronized int getListenPort() {
        final ServerSocketChannel ssc = serverSocketChannel;

        // Once a channel exists it reports the bound port, which matters when the configured port
        // is 0 and the system picks one; otherwise it falls back to the configured port.
        return ssc != null ? ssc.socket().getLocalPort() : getConfig().getPort();
    }

    private void logLandingPageAvailable() {
        if (LOG.isInfoEnabled()) {
            // The TLS variant of the message is chosen whenever a keystore file is configured,
            // even if plain connections are also allowed.
            final String template = connectorConfig.getKeyStore().getFile() == null ?
                "COMMS_CONNECTOR_LANDING_PAGE_AVAILABLE" :
                "COMMS_CONNECTOR_LANDING_PAGE_AVAILABLE_TLS";
            // A wildcard bind logs one landing page line per usable interface address; a
            // configured host logs just that host.
            if (connectorConfig.getHost() == null) {
                getInterfaceAddresses().forEach(address -> LOG.info(template, address, connectorConfig.getPort()));
            }
            else {
                LOG.info(template, connectorConfig.getHost(), connectorConfig.getPort());
            }
        }
    }

    /**
     * Lists every interface address except multicast, loopback and IPv6 link-local ones. IPv6
     * addresses lose any "%" scope suffix and are bracketed for use in a URL, so "2001:db8::1%2"
     * becomes "[2001:db8::1]".
     */
    private static List<String> getInterfaceAddresses() {
        try {
            return Collections.list(NetworkInterface.getNetworkInterfaces()).stream()
                .flatMap(inf -> Collections.list(inf.getInetAddresses()).stream())
                .filter(address -> !address.isMulticastAddress())
                .filter(address -> !address.isLoopbackAddress())
                .filter(address -> !(address instanceof Inet6Address) || !address.isLinkLocalAddress())
                .map(address -> address instanceof Inet6Address ?
                    "[" + address.getHostAddress().split("%")[0] + "]" :
                    address.getHostAddress())
                .collect(Collectors.toList());
        }
        catch (SocketException e) {
            // When interfaces cannot be enumerated, the landing page is reported on "localhost"
            // alone.
            return Collections.singletonList("localhost");
        }
    }
}
