/*
 * Accepts reverse connections that a primary opens to this secondary, turning each incoming
 * network channel into a session and registering it with the primary. acceptConnection closes any
 * earlier session, moves the link to connecting, checks the licence, then waits for the
 * configuration and continues on the handshake executor in completeConnection. That method opens a
 * reverse session over the channel, installs it with installAcceptedSession, and asks the primary
 * to register it; the callback ends in sessionRegistered or sessionRegistrationFailed. The
 * accepted session, the connecting channel and the removed flag are shared under the object's
 * monitor, and onRemoval clears and closes them at any point in this sequence. Closing sessions
 * and channels is done outside the lock.
 */
package com.dortaria.diffusion.servers;

import com.dortaria.diffusion.client.features.ClusterRepartitionException;
import com.dortaria.diffusion.client.features.control.RemoteServers;
import com.dortaria.diffusion.client.features.control.impl.InternalRemoteServers;
import com.dortaria.diffusion.client.security.authentication.RemoteServerConfigurator;
import com.dortaria.diffusion.client.session.AuthenticationException;
import com.dortaria.diffusion.client.session.Session;
import com.dortaria.diffusion.client.session.SessionClosedException;
import com.dortaria.diffusion.client.session.SessionEstablishmentException;
import com.dortaria.diffusion.client.session.SessionFactory;
import com.dortaria.diffusion.client.session.impl.ExtendedSessionFactory;
import com.dortaria.diffusion.comms.connection.ProtocolVersion;
import com.dortaria.diffusion.io.nio.NetworkChannel;
import com.dortaria.diffusion.licence.LicenceQuery;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.topics.selectors.ServerTopicSelectorParser;
import com.dortaria.diffusion.utils.ExceptionUtils;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;

/**
 * A remote server link for an incoming reverse connection on a secondary.
 *
 */
@ThreadSafe
final class RemoteServerSecondaryAcceptorLink
    extends AbstractRemoteServerSecondaryLink
    implements ReverseConnectionAcceptor {
    private static final Logger LOG = I18nLogger.getLogger(RemoteServerSecondaryAcceptorLink.class);

    /**
     * The host name that is expected to connect to this acceptor.
     */
    private final String theHostName;

    /**
     * The last accepted session.
     */
    private volatile Session theAcceptedSession;

    /**
     * The current connecting channel. {@code null} when idle.
     */
    @GuardedBy("this")
    private NetworkChannel theConnectingChannel;

    /**
     * Whether this link has been removed from the registry.
     */
    @GuardedBy("this")
    private boolean removed;

    /**
     * Constructor.
     *
     * @param secondaryAcceptor the secondary details
     * @param licence for the services
     * @param configurationProvider the configuration provider
     */
    RemoteServerSecondaryAcceptorLink(
        RemoteServers.SecondaryAcceptor secondaryAcceptor,
        ExtendedSessionFactory sessionFactory,
        LicenceQuery licence,
        RemoteServerConfigurationProvider configurationProvider,
        ServerTopicSelectorParser topicSelectorParser) {

        super(
            secondaryAcceptor,
            sessionFactory,
            licence,
            configurationProvider,
            topicSelectorParser);
        theHostName = secondaryAcceptor.getPrimaryHostName();
    }

    @Override
    String getPrimaryIdentity() {
        // The expected primary host name is this link's identity, and is also the host used in the
        // reverse session URL, the licence check and the error logs.
        return theHostName;
    }

    @Override
    public synchronized CompletableFuture<RemoteServers.CheckRemoteServerResult> check(boolean retry) {
        // check never starts a connection, whatever retry is, because the primary initiates; any
        // state other than connected or failed reports inactive.
        final State state = getState();
        if (state == State.CONNECTED) {
            return CHECK_CONNECTED;
        }
        else if (state == State.FAILED) {
            return failedCheck();
        }
        else {
            return CHECK_INACTIVE;
        }
    }

    @Override
    void onListenerRegistered(RemoteServerListener listener) {
        // Reverse connections are initiated by the primary, so nothing to do here
    }

    @Override
    public void unregisterListener(RemoteServerListener listener) {
        removeListener(listener);
    }

    @Override
    @GuardedBy("caller")
    void onDisconnected() {
        // The link is marked failed before listeners are told, so a check made from a listener
        // already returns the failed result.
        setFailed("Session connection has been lost");
        notifyDisconnection();
    }

    @Override
    public void acceptConnection(
        String requestId,
        NetworkChannel networkChannel,
        ProtocolVersion negotiatedProtocol,
        Executor handshakeExecutor) {

        final State state = getState();
        // A closed link refuses the channel by closing it and leaves the session state untouched.
        if (state == State.CLOSED) {
            if (LOG.isInfoEnabled()) {
                LOG.info(
                    "REMOTE_SERVER_SECONDARY_ACCEPTOR_CONNECT_REQUESTED_WHEN_CLOSED",
                    getServerName());
            }
            networkChannel.close();
            return;
        }

        final Session currentSession;
        final boolean currentSessionWasConnected;
        // Taking and clearing the accepted session under the lock lets exactly one caller close
        // it, and its connected state is read at the same moment so that disconnection is notified
        // only for a session that had reached connected.
        synchronized (this) {
            currentSession = theAcceptedSession;
            theAcceptedSession = null;
            currentSessionWasConnected = getState() == State.CONNECTED;
        }
        if (currentSession != null) {
            if (LOG.isInfoEnabled()) {
                LOG.info(
                    "REMOTE_SERVER_SECONDARY_ACCEPTOR_NEW_PRIMARY_REQUEST",
                    getServerName(),
                    currentSession);
            }

            currentSession.close();

            if (currentSessionWasConnected) {
                notifyDisconnection();
            }
        }

        // completeConnection checks for this state later, so a state change in between abandons
        // this attempt.
        setState(State.CONNECTING);

        final boolean licensed;
        synchronized (this) {
            licensed = licenceCheck(theHostName);
        }
        if (licensed) {
            // The continuation runs on the handshake executor once the configuration future
            // completes; a failed configuration closes the channel and records the error against
            // the host name.
            getConfiguration().whenCompleteAsync((configuration, ex) -> {
                if (ex == null) {
                    // Make the connection on a handshake thread
                    completeConnection(requestId, networkChannel, negotiatedProtocol, configuration);
                }
                else {
                    networkChannel.close();
                    synchronized (this) {
                        setConnectionError("REMOTE_SERVER_CONNECTION_ERROR_SECONDARY_ACCEPTOR", theHostName, ex);
                    }
                }
            }, handshakeExecutor);
        }
        else {
            // Without a licence the channel is closed here and nothing else is changed by this
            // method.
            networkChannel.close();
        }
    }

    @Override
    public List<RemoteServerRegistry.RemoteServerListenerRegistration> onRemoval() {
        final Session accepted;
        final NetworkChannel connecting;
        synchronized (this) {
            // Setting removed in the same lock that completeConnection uses before it records its
            // channel means a later attempt sees the flag and closes its own channel instead.
            removed = true;
            accepted = theAcceptedSession;
            theAcceptedSession = null;
            connecting = theConnectingChannel;
            theConnectingChannel = null;
        }
        if (accepted != null) {
            accepted.close();
        }
        if (connecting != null) {
            connecting.close();
        }
        return super.onRemoval();
    }

    private void completeConnection(
        String requestId,
        NetworkChannel networkChannel,
        ProtocolVersion negotiatedProtocol,
        RemoteServerConfigurator.RemoteServerConfiguration configuration) {
        // Another accept, a disconnection or closure may have moved the state on while the
        // configuration was pending; such a stale attempt just closes its channel.
        if (getState() != State.CONNECTING) {
            networkChannel.close();
            return;
        }
        final String serverName = getServerName();
        LOG.info(
            "REMOTE_SERVER_SECONDARY_ACCEPTOR_ESTABLISHING_SESSION",
            serverName,
            theHostName);
        Session openedSession = null;
        try {
            SessionFactory sessionFactory =
                getSessionFactory()
                    .requestedProtocol(negotiatedProtocol)
                    .credentials(configuration.getCredentials())
                    .listener(new ConnectionListener())
                    .errorHandler(getErrorHandler());
            final Map<String, String> sessionProperties = configuration.getSessionProperties();
            // Session properties are applied only when the configuration supplies at least one.
            if (!sessionProperties.isEmpty()) {
                sessionFactory = sessionFactory.properties(sessionProperties);
            }

            // Checking removed and recording the channel in one critical section means either
            // onRemoval finds and closes this channel, or this code sees removed and closes it;
            // the channel is never left open by both missing each other.
            synchronized (this) {
                if (removed) {
                    networkChannel.close();
                    return;
                }
                theConnectingChannel = networkChannel;
            }

            final Session session =
                ((ExtendedSessionFactory) sessionFactory)
                    .openReverse("wss://" + theHostName + ":443", networkChannel);
            openedSession = session;
            // A false result means the session has already been closed because the channel was no
            // longer the recorded one, so nothing is registered.
            if (!installAcceptedSession(session, networkChannel)) {
                return;
            }

            // The request id from the primary's request ties this session to that reverse
            // connection; the outcome decides between connected and a connection error.
            session.feature(InternalRemoteServers.class)
                .registerSecondaryAcceptor(serverName, requestId)
                .whenComplete((r, ex) -> {
                    if (ex == null) {
                        sessionRegistered(session);
                    }
                    else {
                        networkChannel.close();
                        sessionRegistrationFailed(ex);
                    }
                });
        }
        catch (SessionEstablishmentException
                | IllegalStateException
                | AuthenticationException
                | IllegalArgumentException
                | UnsupportedOperationException ex) {

            // References are cleared only if they still point at this attempt, so a newer
            // attempt's session or channel is not dropped by an older one failing.
            networkChannel.close();
            synchronized (this) {
                // The accepted session is cleared only if it is still the one opened here.
                if (openedSession != null && theAcceptedSession == openedSession) {
                    theAcceptedSession = null;
                }
                if (theConnectingChannel == networkChannel) {
                    theConnectingChannel = null;
                }
                setConnectionError("REMOTE_SERVER_CONNECTION_ERROR_SECONDARY_ACCEPTOR", theHostName, ex);
            }
            if (openedSession != null) {
                openedSession.close();
            }
        }
    }

    private boolean installAcceptedSession(Session session, NetworkChannel networkChannel) {
        final boolean removedWhileConnecting;
        final Session superseded;
        synchronized (this) {
            // The recorded channel differs when onRemoval cleared it or a later attempt recorded
            // its own. For example, attempt A records channel A, attempt B then records channel B,
            // and A finishes opening: A sees channel B, closes its session and returns false.
            removedWhileConnecting = theConnectingChannel != networkChannel;
            if (removedWhileConnecting) {
                superseded = null;
            }
            else {
                theConnectingChannel = null;
                // The session being replaced is closed after the lock is released.
                superseded = theAcceptedSession;
                theAcceptedSession = session;
            }
        }
        if (removedWhileConnecting) {
            session.close();
            return false;
        }
        if (superseded != null) {
            superseded.close();
        }
        return true;
    }

    private synchronized void sessionRegistered(Session session) {
        // Only a current session on a link that is not closed becomes connected
        if (session == theAcceptedSession && getState() != State.CLOSED) {
            setConnected(session);
            if (LOG.isInfoEnabled()) {
                LOG.info(
                    "REMOTE_SERVER_SECONDARY_ACCEPTOR_ESTABLISHED_SESSION",
                    getServerName(),
                    theHostName);
            }
        }
    }

    private synchronized void sessionRegistrationFailed(Throwable ex) {
        // Cancellation, a closed session or cluster repartitioning is logged only at debug level
        // and leaves the state alone; any other cause records a connection error against the host
        // name.
        if (ExceptionUtils.causeIs(ex, CancellationException.class)
                || ExceptionUtils.causeIs(ex, SessionClosedException.class)
                || ExceptionUtils.causeIs(ex, ClusterRepartitionException.class)) {
            if (LOG.isDebugEnabled()) {
                LOG.debug(
                    "Secondary acceptor session registration cancelled, closed, or deferred by cluster repartitioning for remote server {} from {}",
                    getServerName(),
                    theHostName);
            }
        }
        else {
            setConnectionError(
                "REMOTE_SERVER_CONNECTION_ERROR_SECONDARY_ACCEPTOR",
                theHostName,
                ex);
        }
    }

}
