/*
 * Opens reverse connections from this server to every listed secondary endpoint of one remote
 * server and derives the link's state from theirs. Each host:port gets a PrimaryConnection.
 * startConnections moves the link from INACTIVE to CONNECTING or from FAILED to RETRYING, checks
 * the licence, then starts a reverse connect for each connection that is INACTIVE or FAILED. Each
 * connect records a random request id and schedules a timeout. registerSecondaryAcceptor later
 * matches the accepted session by that id. reviewState turns the combined connection states into
 * CONNECTED, or into FAILED plus a retry request to the scheduler.
 */
package com.dortaria.diffusion.servers;

import static com.dortaria.diffusion.servers.AbstractRemoteServerLink.State.CLOSED;
import static com.dortaria.diffusion.servers.AbstractRemoteServerLink.State.CONNECTED;
import static com.dortaria.diffusion.servers.AbstractRemoteServerLink.State.CONNECTING;
import static com.dortaria.diffusion.servers.AbstractRemoteServerLink.State.FAILED;
import static com.dortaria.diffusion.servers.AbstractRemoteServerLink.State.INACTIVE;
import static com.dortaria.diffusion.servers.AbstractRemoteServerLink.State.RETRYING;

import com.dortaria.diffusion.api.internal.config.InternalServerConfig;
import com.dortaria.diffusion.api.internal.connection.ServerDetails;
import com.dortaria.diffusion.client.features.control.RemoteServers.CheckRemoteServerResult;
import com.dortaria.diffusion.client.features.control.RemoteServers.PrimaryInitiator;
import com.dortaria.diffusion.clients.ClientCloseReason;
import com.dortaria.diffusion.clients.InternalClient;
import com.dortaria.diffusion.comms.SSLConnectionHandler;
import com.dortaria.diffusion.comms.connection.NetworkContextPool;
import com.dortaria.diffusion.comms.connection.ReversePrimaryConnectionResult;
import com.dortaria.diffusion.comms.connection.ReversePrimaryConnector;
import com.dortaria.diffusion.comms.connector.Connector;
import com.dortaria.diffusion.io.nio.NetworkContext;
import com.dortaria.diffusion.licence.LicenceQuery;
import com.dortaria.diffusion.logs.i18n.I18nLogger;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;

/**
 * A representation of a link to a remote server that we initiate.
 */
public final class RemoteServerPrimaryLinkImpl extends AbstractRemoteServerLink
        implements RemoteServerPrimaryLink {
    /**
     * The logger for this class.
     */
    private static final Logger LOG = I18nLogger.getLogger(RemoteServerPrimaryLinkImpl.class);

    private final Connector theConnector;
    private final NetworkContextPool theNetworkContexts;
    private final ReversePrimaryConnector theReverseConnector;
    private final RemoteServerPrimaryScheduler theScheduler;
    private final long theConnectionTimeout;
    /**
     * Keyed by connectionKey, so two ServerDetails with the same host and port collapse into one
     * entry, the later replacing the earlier.
     */
    private final Map<String, PrimaryConnection> theConnections = new HashMap<>();
    private final int theMaximumMessageSize;
    private final String theServerUUID;
    private final long theRetryInterval;
    /**
     * Starts true, so scheduler-driven startConnections(false) calls do nothing until an
     * activating call has been made at least once.
     */
    private boolean thisIsDeactivated = true;
    /**
     * Set when the licence check fails; check() then reports failure and asks for a restart, and
     * reviewState leaves the state alone.
     */
    private boolean thisHasFailedLicenceCheck = false;

    /**
     * Constructor.
     *
     * @param connector the factory for creating connections to other Diffusion servers
     */
    public RemoteServerPrimaryLinkImpl(
            PrimaryInitiator primaryInitiator,
            Connector connector,
            List<ServerDetails> serverDetails,
            NetworkContextPool networkContexts,
            ReversePrimaryConnector reverseConnector,
            RemoteServerPrimaryScheduler scheduler,
            LicenceQuery licence,
            InternalServerConfig serverConfig) {
        // The initiator must also be a RemoteServerDefinition, or this cast throws
        // ClassCastException.
        super((RemoteServerDefinition) primaryInitiator, licence);
        theConnector = connector;
        theNetworkContexts = networkContexts;
        theReverseConnector = reverseConnector;
        theScheduler = scheduler;
        theMaximumMessageSize = serverConfig.getMaximumMessageSize();
        theServerUUID = serverConfig.getServerUUID().toString();
        for (final ServerDetails details : serverDetails) {
            theConnections.put(connectionKey(details.getHost(), details.getPort()), new PrimaryConnection(details));
        }
        // The timeout comes from the first entry only and applies to every connection; an empty
        // list makes get(0) throw IndexOutOfBoundsException.
        theConnectionTimeout = serverDetails.get(0).getConnectionTimeout();
        theRetryInterval = primaryInitiator.getRetryDelay();
    }

    /**
     * Builds the map key, for example host "h1" and port 8080 give "h1:8080"; getServerDetails
     * looks entries up with keys of this form.
     */
    static String connectionKey(
            String host,
            int port) {
        return host + ':' + port;
    }

    @Override
    public synchronized void startConnections(
            final boolean activate) {
        // An activating call clears the deactivated flag; a non-activating call, such as a
        // scheduled retry, is dropped while the link is deactivated.
        if (activate) {
            thisIsDeactivated = false;
        }
        else if (thisIsDeactivated) {
            return;
        }

        // Move from INACTIVE to CONNECTING or from FAILED to RETRYING so that connection attempts for all
        // sub-connections are started atomically. Any failures will cause the link to be FAILED again.
        final State state = getState();
        if (state == INACTIVE) {
            setConnecting();
        }
        else if (state == FAILED) {
            setRetrying();
        }
        else {
            // Already connecting, retrying, connected or closed
            return;
        }

        // When the licence check fails, no connection is attempted and the link stays in the state
        // just set, with the failure flag raised for check() to act on.
        if (licenceCheck("secondary")) {
            thisHasFailedLicenceCheck = false;
            final String serverName = getServerName();
            // Read after the transition, so each connection records CONNECTING on a first start or
            // RETRYING after a failure.
            final State newState = getState();
            for (final PrimaryConnection connection : theConnections.values()) {
                // Only INACTIVE or FAILED connections are restarted; connections already connected
                // or still pending are left untouched.
                if (connection.shouldConnect()) {
                    connectToSecondaryServer(serverName, connection, newState);
                }
            }
            // Called once after the loop. If every connect failed at once with IOException, no
            // connection is pending and the link goes FAILED with a retry scheduled; if any is
            // pending, reviewState returns without changing anything.
            reviewState();
        }
        else {
            thisHasFailedLicenceCheck = true;
        }
    }

    /**
     * Starts a reverse connection to the secondary server of the supplied connection.
     */
    @GuardedBy("caller")
    private void
    connectToSecondaryServer(
            final String serverName,
            final PrimaryConnection connection,
            final State state) {
        // The secondary presents this id back when its session is accepted, which is how
        // registerSecondaryAcceptor finds this connection.
        final String requestId = UUID.randomUUID().toString();
        final ServerDetails details = connection.getServerDetails();
        final NetworkContext networkContext = theNetworkContexts.next();
        LOG.info("REMOTE_SERVER_PRIMARY_ATTEMPTING_CONNECTION", serverName, details);
        LOG.debug("Secondary acceptor request " + requestId);
        final ReversePrimaryConnectionResult result;
        try {
            result = theReverseConnector.connect(
                    serverName,
                    requestId,
                    theServerUUID,
                    details,
                    networkContext,
                    theMaximumMessageSize);
        }
        catch (final IOException e) {
            final String msg = failureMessage(e);
            LOG.warn("REMOTE_SERVER_PRIMARY_CONNECTION_FAILED", serverName, details, msg);
            // Passes false because startConnections calls reviewState itself once every connection
            // has been tried.
            connection.setFailed(msg, false);
            return;
        }
        // The request id and timeout are recorded only after connect returned a result, so a
        // failed connect never leaves a pending timeout.
        connection.setConnectingOrRetrying(state, requestId);

        final ByteBuffer initialBuffer = result.getInitialBuffer();
        // The initial buffer's capacity sizes the first read, and the buffer is handed over only
        // if it already holds unread bytes; otherwise null is passed.
        networkContext.getSelector().registerForInitialRead(
                theConnector.getInboundThreadPool(),
                initialBuffer.capacity(),
                new SSLConnectionHandler(theConnector, result.getNetworkChannel()),
                initialBuffer.hasRemaining() ? initialBuffer : null);
    }

    // Associates an accepted secondary session with the connection awaiting the request.
    @Override
    public synchronized
    CompletableFuture<Void> registerSecondaryAcceptor(
            final InternalClient internalClient,
            final String requestId) {
        boolean found = false;
        // Request ids are random UUIDs and the loop breaks on the first match, so at most one
        // connection is marked connected.
        for (final PrimaryConnection connection : theConnections.values()) {
            if (connection.isFor(requestId)) {
                connection.setConnected(internalClient);
                if (LOG.isInfoEnabled()) {
                    LOG.info("REMOTE_SERVER_PRIMARY_CONNECTION_SUCCESSFUL", getServerName(),
                            connection.getServerDetails());
                }
                found = true;
                break;
            }
        }
        // No match happens when, for example, the timeout already fired, because setFailed clears
        // the request id; the late session is then aborted.
        if (!found) {
            internalClient.close(ClientCloseReason.ABORTED, null);
            if (LOG.isWarnEnabled()) {
                LOG.warn("REMOTE_SERVER_PRIMARY_CONNECTION_INVALID_SECONDARY", getServerName(),
                        internalClient);
            }
        }
        // Runs whether or not a match was found, so a newly connected connection can move the link
        // to CONNECTED.
        reviewState();
        // Always completes normally; an unknown request id is handled by aborting the session, not
        // by failing the future.
        return CompletableFuture.completedFuture(null);
    }

    /**
     * Test the status of the remote server.
     *
     * @return a Future containing the result of the check.
     */
    @Override
    public synchronized CompletableFuture<CheckRemoteServerResult> check() {
        final State state = getState();
        // A deactivated or closed link reports inactive and never triggers a restart.
        if (thisIsDeactivated || state == CLOSED) {
            return CHECK_INACTIVE;
        }

        boolean restart = false;
        final CompletableFuture<CheckRemoteServerResult> result;
        if (thisHasFailedLicenceCheck) {
            result = failedCheck();
            restart = true;
        }
        else if (state == CONNECTED) {
            result = CHECK_CONNECTED;
        }
        else if (state == CONNECTING) {
            // An attempt is already pending, so nothing is restarted.
            result = CHECK_INACTIVE;
        }
        else if (state == INACTIVE) {
            result = CHECK_INACTIVE;
            restart = true;
        }
        else if (state == FAILED) {
            // The status joins each connection's message, for example "h1:8080=CONNECTED,
            // h2:8080=FAILED (Connection timed out)".
            setFailureMessage(generateStatusMessage());
            result = failedCheck();
            restart = true;
        }
        else {
            // Any other state, such as RETRYING, returns the retrying result without a restart
            // because a retry is already under way.
            setFailureMessage(generateStatusMessage());
            return retryingCheck();
        }
        if (restart) {
            // A zero delay with activate false, so this start is skipped by startConnections if
            // the link has been deactivated in the meantime.
            theScheduler.requestStartLink(this, 0, false);
        }
        return result;
    }

    @GuardedBy("caller")
    private String generateStatusMessage() {
        // The order follows HashMap iteration, not the order the servers were listed in.
        final List<String> messages = new ArrayList<>();
        for (final PrimaryConnection connection : theConnections.values()) {
            messages.add(connection.getStatusMessage());
        }
        return String.join(", ", messages);
    }

    /**
     * Deactivate this remote server, deallocating all resources.
     */
    @Override
    public synchronized void deactivate() {
        thisIsDeactivated = true;
        // Each connection aborts its session and returns to INACTIVE, so the next activation
        // reconnects all of them; the flag stops scheduled retries from doing so earlier.
        theConnections.values().forEach(PrimaryConnection::deactivate);
        setState(INACTIVE);
    }

    /**
     * Close the connection to the remote server. After a close, no further requests can be made of this object and
     * no attempts will be made to reconnect.
     */
    @Override
    public synchronized void closeConnections() {
        theConnections.values().forEach(PrimaryConnection::close);
        // Once CLOSED, startConnections and reviewState both return early, so no reconnect
        // happens.
        setState(CLOSED);
    }

    @Override
    public synchronized void sessionClosed(final InternalClient closedClient) {
        // Each connection compares the closed session by identity, so only the connection that
        // owned it is failed.
        theConnections.values().forEach(connection -> connection.sessionClosed(closedClient));
    }

    @GuardedBy("caller")
    private void reviewState() {
        final State currentState = getState();

        if (thisHasFailedLicenceCheck || currentState == CLOSED) {
            return;
        }

        // Any pending connection stops the review. Otherwise one FAILED connection is enough to
        // fail the link: CONNECTED, FAILED, CONNECTED gives FAILED and a retry after
        // theRetryInterval.
        boolean connected = true;
        for (final PrimaryConnection connection : theConnections.values()) {
            if (connection.isConnectingOrRetrying()) {
                return;
            }
            if (connection.hasFailed()) {
                connected = false;
            }
        }
        if (connected) {
            setState(CONNECTED);
            // Drops any retry that is still scheduled, because the link is now fully connected.
            theScheduler.cancelStartLink(this);
        }
        else {
            setFailed("One or more connections have failed");
            theScheduler.requestStartLink(this, theRetryInterval, false);
        }
    }

    /**
     * Returns null for a key that has no connection.
     */
    ServerDetails getServerDetails(final String key) {
        final PrimaryConnection connection = theConnections.get(key);
        return connection == null ? null : connection.getServerDetails();
    }

    @ThreadSafe
    private final class PrimaryConnection {
        private final ServerDetails theServerDetails;
        private final String theMessagePrefix;
        private State theState = INACTIVE;
        /**
         * Non-null only while a connection attempt waits for its secondary to be accepted.
         */
        private String theRequestId = null;
        private InternalClient theInternalClient;
        private String theFailureMessage = null;
        private Future<?> theTimeoutFuture = null;

        private PrimaryConnection(
                final ServerDetails serverDetails) {
            theServerDetails = serverDetails;
            theMessagePrefix = serverDetails.getHost() + ':' + serverDetails.getPort() + '=';
        }

        private ServerDetails getServerDetails() {
            return theServerDetails;
        }

        private synchronized String getStatusMessage() {
            final StringBuilder sb = new StringBuilder(theMessagePrefix);
            sb.append(theState);
            if (theFailureMessage != null) {
                sb.append(" (").append(theFailureMessage).append(')');
            }
            return sb.toString();
        }

        private synchronized boolean hasFailed() {
            return theState == FAILED;
        }

        /**
         * Drops the session reference without closing it. When reviewState is true, this monitor
         * is released before the link monitor is taken, so the timeout task never holds both in
         * the opposite order to the link's methods.
         */
        private void setFailed(
                final String failureMessage,
                final boolean reviewState) {
            synchronized (this) {
                theState = FAILED;
                theInternalClient = null;
                theRequestId = null;
                theFailureMessage = failureMessage;
                cancelTimeout();
            }
            if (reviewState) {
                synchronized (RemoteServerPrimaryLinkImpl.this) {
                    RemoteServerPrimaryLinkImpl.this.reviewState();
                }
            }
        }

        private synchronized void setConnectingOrRetrying(
                final State state,
                final String requestId) {
            theState = state;
            theRequestId = requestId;
            // If neither setConnected, setFailed nor close cancels it first, the timeout fails
            // this connection and reviews the link.
            theTimeoutFuture = theScheduler.schedule(() -> setFailed("Connection timed out", true), theConnectionTimeout);
        }

        private synchronized void cancelTimeout() {
            if (theTimeoutFuture != null) {
                // cancel(false) does not interrupt a timeout task that is already running.
                theTimeoutFuture.cancel(false);
                theTimeoutFuture = null;
            }
        }

        private synchronized boolean isConnectingOrRetrying() {
            return theState == CONNECTING || theState == RETRYING;
        }

        private synchronized void setConnected(
                final InternalClient session) {
            theState = CONNECTED;
            theInternalClient = session;
            theRequestId = null;
            theFailureMessage = null;
            cancelTimeout();
        }

        private synchronized boolean shouldConnect() {
            return theState == INACTIVE || theState == FAILED;
        }

        private synchronized boolean isFor(final String requestId) {
            // The null check makes an idle connection match no request id, not even a null one.
            return theRequestId != null && theRequestId.equals(requestId);
        }

        private synchronized void sessionClosed(final InternalClient closedClient) {
            // Identity comparison, so only the exact session object held by this connection
            // counts.
            if (theInternalClient == closedClient) {
                if (LOG.isWarnEnabled()) {
                    LOG.warn("REMOTE_SERVER_PRIMARY_LINK_CONNECTION_LOST", getServerName(), theServerDetails,
                            theInternalClient.getSessionId());
                }
                // Passes true because session closes arrive outside startConnections, so nothing
                // else would review the link state.
                setFailed("Connection Lost", true);
            }
        }

        private void deactivate() {
            close(INACTIVE);
        }

        private void close() {
            close(CLOSED);
        }

        /**
         * Shared by deactivate (INACTIVE) and close (CLOSED). It aborts any live session and
         * clears the failure, the request id and the timeout.
         */
        private synchronized void close(final State state) {
            if (theInternalClient != null) {
                theInternalClient.close(ClientCloseReason.ABORTED, null);
                theInternalClient = null;
            }
            theState = state;
            theFailureMessage = null;
            theRequestId = null;
            cancelTimeout();
        }
    }
}
