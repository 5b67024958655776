/*
 * Keeps this server's link to one or more remote servers named in a primary initiator definition,
 * with one PrimaryConnection for each host and port, and moves each through connect, register,
 * timeout and failure. startConnections opens a reverse connection for each connection that is
 * inactive or failed and tags it with a new random request id. registerSecondaryAcceptor matches
 * the arriving session by that id and marks its connection connected. reviewState folds the
 * connection states into the link state and asks the scheduler to cancel or schedule a restart.
 * Link fields are guarded by this object's monitor and connection fields by each
 * PrimaryConnection's, and the shown paths take the link lock before a connection's lock.
 */
package com.dortaria.diffusion.servers;

import com.dortaria.diffusion.api.internal.config.InternalServerConfig;
import com.dortaria.diffusion.api.internal.connection.ServerDetails;
import com.dortaria.diffusion.client.features.control.RemoteServers;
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
import com.dortaria.diffusion.util.concurrent.ConcurrencyUtilities;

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

public final class RemoteServerPrimaryLinkImpl
    extends AbstractRemoteServerLink
    implements RemoteServerPrimaryLink {

    private static final Logger LOG =
        I18nLogger.getLogger(RemoteServerPrimaryLinkImpl.class);

    private final Connector theConnector;
    private final NetworkContextPool theNetworkContexts;
    private final ReversePrimaryConnector theReverseConnector;
    private final RemoteServerPrimaryScheduler theScheduler;
    private final long theConnectionTimeout;
    /**
     * Keyed by connectionKey, so two server details with the same host and port collapse into one
     * entry, with the later one replacing the earlier.
     */
    @GuardedBy("this") private final Map<String, PrimaryConnection> theConnections = new HashMap<>();
    private final int theMaximumMessageSize;
    private final String theServerUUID;
    private final long theRetryInterval;
    /**
     * Starts true, so nothing connects until startConnections is called with activate set.
     */
    @GuardedBy("this") private boolean thisIsDeactivated = true;
    /**
     * While set, check reports failure and requests a restart, and reviewState leaves the link
     * state alone.
     */
    @GuardedBy("this") private boolean thisHasFailedLicenceCheck = false;

    /**
     * Constructor.
     *
     * @param primaryInitiator
     * @param connector
     * @param serverDetailsList
     * @param networkContexts
     * @param reverseConnector
     * @param scheduler
     * @param licenceQuery
     * @param serverConfig
     */
    public RemoteServerPrimaryLinkImpl(
        RemoteServers.PrimaryInitiator primaryInitiator,
        Connector connector,
        List<ServerDetails> serverDetailsList,
        NetworkContextPool networkContexts,
        ReversePrimaryConnector reverseConnector,
        RemoteServerPrimaryScheduler scheduler,
        LicenceQuery licenceQuery,
        InternalServerConfig serverConfig) {

        // The initiator must also be a RemoteServerDefinition, otherwise this cast throws
        // ClassCastException.
        super((RemoteServerDefinition) primaryInitiator, licenceQuery);
        theConnector = connector;
        theNetworkContexts = networkContexts;
        theReverseConnector = reverseConnector;
        theScheduler = scheduler;
        theMaximumMessageSize = serverConfig.getMaximumMessageSize();
        theServerUUID = serverConfig.getServerUUID().toString();

        for (final ServerDetails serverDetails : serverDetailsList) {
            theConnections.put(
                connectionKey(serverDetails.getHost(), serverDetails.getPort()),
                new PrimaryConnection(serverDetails));
        }
        // Only the first entry's timeout is used for every connection, so the list must not be
        // empty or get(0) throws.
        theConnectionTimeout = serverDetailsList.get(0).getConnectionTimeout();
        theRetryInterval = primaryInitiator.getRetryDelay();
    }

    /**
     * For example, host "h1" and port 8080 give "h1:8080", the same form used to fill and to look
     * up theConnections.
     */
    static String connectionKey(String host, int port) {
        return host + ":" + port;
    }

    @Override
    public synchronized void startConnections(boolean activate) {
        if (activate) {
            thisIsDeactivated = false;
        } else if (thisIsDeactivated) {
            return;
        }
        final State previousState = getState();
        if (previousState == State.INACTIVE) {
            setConnecting();
        } else if (previousState == State.FAILED) {
            setRetrying();
        } else {
            return;
        }
        // On failure the link stays in its connecting or retrying state, and the flag makes the
        // next check report failure and request a restart.
        if (licenceCheck("secondary")) {
            thisHasFailedLicenceCheck = false;
            final String serverName = getServerName();
            // Read after the transition, so each connection is tagged with either CONNECTING or
            // RETRYING to match the link.
            final State connectingState = getState();
            for (PrimaryConnection primaryConnection : theConnections.values()) {
                // Connections that are already connected or still in progress are not dialled
                // again.
                if (primaryConnection.shouldConnect()) {
                    connectToSecondaryServer(serverName, primaryConnection, connectingState);
                }
            }
            // If every attempt failed at once, this marks the link FAILED and schedules a retry
            // after theRetryInterval.
            reviewState();
        } else {
            thisHasFailedLicenceCheck = true;
        }
    }

    @GuardedBy("caller")
    private void connectToSecondaryServer(
        String serverName,
        PrimaryConnection primaryConnection,
        State connectingState) {

        // The id is sent to the remote server so that the secondary session it creates can be
        // matched later in registerSecondaryAcceptor.
        final String requestId = UUID.randomUUID().toString();
        final ServerDetails serverDetails = primaryConnection.getServerDetails();
        final NetworkContext networkContext = theNetworkContexts.next();
        LOG.info("REMOTE_SERVER_PRIMARY_ATTEMPTING_CONNECTION", serverName, serverDetails);
        LOG.debug("Secondary acceptor request {}", requestId);

        final ReversePrimaryConnectionResult connectionResult;
        try {
            connectionResult = theReverseConnector.connect(
                serverName,
                requestId,
                theServerUUID,
                serverDetails,
                networkContext,
                theMaximumMessageSize);
        } catch (IOException ex) {
            final String failureMessage = failureMessage(ex);
            LOG.warn(
                "REMOTE_SERVER_PRIMARY_CONNECTION_FAILED",
                serverName,
                serverDetails,
                failureMessage);
            // This does not review state itself, because startConnections calls reviewState after
            // the loop.
            primaryConnection.setFailed(failureMessage, false);
            return;
        }
        // The state is set and the timeout is armed only after connect has returned a result.
        primaryConnection.setConnectingOrRetrying(connectingState, requestId);

        final ByteBuffer initialBuffer = connectionResult.getInitialBuffer();
        // The initial buffer is handed to the initial read only if it still holds unread bytes.
        networkContext.getSelector().registerForInitialRead(
            theConnector.getInboundThreadPool(),
            initialBuffer.capacity(),
            new SSLConnectionHandler(theConnector, connectionResult.getNetworkChannel()),
            initialBuffer.hasRemaining() ? initialBuffer : null);
        // Otherwise it is returned to the network context's pool here, since the read handler was
        // given null.
        if (!initialBuffer.hasRemaining()) {
            networkContext.getBufferPool().release(initialBuffer);
        }

    }

    /**
     * A request id that matches no connection, such as one that has timed out or been replaced by
     * a later attempt, gets its session aborted. Either way the state is reviewed and a completed
     * future is returned.
     */
    @Override
    public synchronized CompletableFuture<Void> registerSecondaryAcceptor(
        InternalClient internalClient,
        String clientRequestId) {

        boolean found = false;
        for (PrimaryConnection primaryConnection : theConnections.values()) {
            if (primaryConnection.isFor(clientRequestId)) {
                primaryConnection.setConnected(internalClient);
                if (LOG.isInfoEnabled()) {
                    LOG.info(
                        "REMOTE_SERVER_PRIMARY_CONNECTION_SUCCESSFUL",
                        getServerName(),
                        primaryConnection.getServerDetails());
                }
                found = true;
                break;
            }
        }
        if (!found) {
            internalClient.close(ClientCloseReason.ABORTED, null);
            if (LOG.isWarnEnabled()) {
                LOG.warn(
                    "REMOTE_SERVER_PRIMARY_CONNECTION_INVALID_SECONDARY",
                    getServerName(),
                    internalClient);
            }
        }
        reviewState();
        return ConcurrencyUtilities.nullCompletedFuture();
    }

    @Override
    public synchronized CompletableFuture<RemoteServers.CheckRemoteServerResult> check(boolean scheduleRetry) {
        final State state = getState();
        // A deactivated or closed link always reports inactive and never schedules a restart.
        if (thisIsDeactivated || state == State.CLOSED) {
            return CHECK_INACTIVE;
        }
        CompletableFuture<RemoteServers.CheckRemoteServerResult> result;
        boolean reconnect = false;
        // A licence failure takes priority over any state. INACTIVE and FAILED also ask for a
        // restart, CONNECTING only reports inactive, and RETRYING returns the retrying result
        // without scheduling anything.
        if (thisHasFailedLicenceCheck) {
            result =  failedCheck();
            reconnect = true;
        } else if (state == State.CONNECTED) {
            result =  CHECK_CONNECTED;
        } else if (state == State.CONNECTING) {
            result = CHECK_INACTIVE;
        } else if (state == State.INACTIVE) {
            result = CHECK_INACTIVE;
            reconnect = true;
        } else if (state == State.FAILED) {
            setFailureMessage(generateStatusMessage());
            result =  failedCheck();
            reconnect = true;
        } else {
            setFailureMessage(generateStatusMessage());
            return retryingCheck();
        }
        if (reconnect && scheduleRetry) {
            // A delay of zero asks the scheduler to restart the link straight away instead of
            // waiting for the retry interval.
            theScheduler.requestStartLink(this, 0, false);
        }
        return result;
    }

    @GuardedBy("caller")
    private String generateStatusMessage() {
        final List<String> messages = new ArrayList<>();
        for (PrimaryConnection primaryConnection : theConnections.values()) {
            messages.add(primaryConnection.getStatusMessage());
        }
        return String.join(", ", messages);
    }

    @Override
    public synchronized void deactivate() {
        thisIsDeactivated = true;
        theConnections.values().forEach(PrimaryConnection::deactivate);
        setState(State.INACTIVE);
    }

    @Override
    public synchronized void closeConnections() {
        // After this, reviewState and check ignore the link because its state is CLOSED.
        theConnections.values().forEach(PrimaryConnection::close);
        setState(State.CLOSED);
    }

    @Override
    public synchronized void sessionClosed(InternalClient closedClient) {
        // Each connection compares the session by identity, so only the one holding this session
        // fails and triggers a review.
        theConnections.values().forEach(connection -> connection.sessionClosed(closedClient));
    }

    @GuardedBy("caller")
    private void reviewState() {
        final State state = getState();
        if (thisHasFailedLicenceCheck || state == State.CLOSED) {
            return;
        }
        boolean auditOK = true;
        for (PrimaryConnection primaryConnection : theConnections.values()) {
            if (primaryConnection.isConnectingOrRetrying()) {
                return;
            }
            if (primaryConnection.hasFailed()) {
                auditOK = false;
            }
        }
        if (auditOK) {
            setState(State.CONNECTED);
            theScheduler.requestCancelStartLink(this);
        } else {
            setFailed("One or more connections have failed");
            theScheduler.requestStartLink(this, theRetryInterval, false);
        }
    }

    /**
     * Returns null for a key with no connection.
     */
    ServerDetails getServerDetails(String connectionKey) {
        final PrimaryConnection primaryConnection = theConnections.get(connectionKey);
        return primaryConnection == null ? null : primaryConnection.getServerDetails();
    }

    @ThreadSafe
    private final class PrimaryConnection {
        private final ServerDetails theServerDetails;
        private final String theMessagePrefix;
        @GuardedBy("this") private State theState = State.INACTIVE;
        @GuardedBy("this") private String theRequestId = null;
        @GuardedBy("this") private InternalClient theInternalClient;
        @GuardedBy("this") private String theFailureMessage = null;
        @GuardedBy("this") private Future<?> theTimeoutFuture = null;

        private PrimaryConnection(final ServerDetails serverDetails) {
            theServerDetails = serverDetails;
            // Gives status entries of the form "host:port=STATE".
            theMessagePrefix = serverDetails.getHost() + ":" + serverDetails.getPort() + "=";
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
            return theState == State.FAILED;
        }

        /**
         * The connection lock is released before the link lock is taken for reviewState. Callers
         * that review afterwards themselves pass false.
         */
        private void setFailed(String message, boolean thenReviewState) {
            synchronized (this) {
                theState = State.FAILED;
                theInternalClient = null;
                theRequestId = null;
                theFailureMessage = message;
                cancelTimeout();
            }
            if (thenReviewState) {
                synchronized (RemoteServerPrimaryLinkImpl.this) {
                    reviewState();
                }
            }
        }

        private synchronized void setConnectingOrRetrying(State state, String requestId) {
            theState = state;
            theRequestId = requestId;
            // The timer takes the link lock and fails the connection only if it still carries this
            // request id. After a connect, a later attempt or a close has cleared or replaced the
            // id, a late timer does nothing.
            theTimeoutFuture = theScheduler.schedule(() -> {
                synchronized (RemoteServerPrimaryLinkImpl.this) {
                    if (isFor(requestId)) {
                        setFailed("Connection timed out", true);
                    }
                }
            }, theConnectionTimeout);
        }

        private synchronized void cancelTimeout() {
            if (theTimeoutFuture != null) {
                // A timer that is already running is not interrupted; it finds the request id gone
                // and takes no action.
                theTimeoutFuture.cancel(false);
                theTimeoutFuture = null;
            }
        }

        private synchronized boolean isConnectingOrRetrying() {
            return theState == State.CONNECTING || theState == State.RETRYING;
        }

        private synchronized void setConnected(InternalClient internalClient) {
            theState = State.CONNECTED;
            theInternalClient = internalClient;
            theRequestId = null;
            theFailureMessage = null;
            cancelTimeout();
        }

        private synchronized boolean shouldConnect() {
            return theState == State.INACTIVE || theState == State.FAILED;
        }

        private synchronized boolean isFor(String requestId) {
            // A null id never matches, so a connection with no pending attempt ignores every
            // incoming request id.
            return theRequestId != null && theRequestId.equals(requestId);
        }

        private synchronized void sessionClosed(InternalClient closedClient) {
            // Identity comparison; a null closedClient cannot match once a session is recorded,
            // and an idle connection holds null only alongside a cleared id.
            if (theInternalClient == closedClient) {
                if (LOG.isWarnEnabled()) {
                    LOG.warn("REMOTE_SERVER_PRIMARY_LINK_CONNECTION_LOST", getServerName(), theServerDetails, theInternalClient.getSessionId());
                }
                setFailed("Connection Lost", true);
            }
        }

        private void deactivate() {
            close(State.INACTIVE);
        }

        private void close() {
            close(State.CLOSED);
        }

        /**
         * Aborts any held session and clears the id and failure text so that later registrations
         * and timeouts no longer match. The state becomes INACTIVE for deactivate or CLOSED for
         * close.
         */
        private synchronized void close(State state) {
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
