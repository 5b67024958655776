/*
 * Accepts connections that a primary server opens to this server and turns each one into a
 * session. acceptConnection closes any current session and moves the link to CONNECTING. After a
 * licence check it fetches credentials asynchronously, then completeConnection opens a reverse
 * session over the supplied channel and registers this acceptor with the primary. Once
 * registration succeeds, sessionRegistered moves the link to CONNECTED, but only if that session
 * is still the current one. The volatile session field and the state checks at each asynchronous
 * step let a close or a newer request make pending work stale, and a lost session leaves the link
 * FAILED with no retry.
 */
package com.dortaria.diffusion.servers;

import com.dortaria.diffusion.client.features.control.RemoteServers;
import com.dortaria.diffusion.client.features.control.impl.InternalRemoteServers;
import com.dortaria.diffusion.client.security.authentication.CredentialsProvider;
import com.dortaria.diffusion.client.session.AuthenticationException;
import com.dortaria.diffusion.client.session.Session;
import com.dortaria.diffusion.client.session.SessionEstablishmentException;
import com.dortaria.diffusion.client.session.SessionFactory;
import com.dortaria.diffusion.client.session.impl.ExtendedSessionFactory;
import com.dortaria.diffusion.client.types.Credentials;
import com.dortaria.diffusion.comms.connection.ProtocolVersion;
import com.dortaria.diffusion.io.nio.NetworkChannel;
import com.dortaria.diffusion.licence.LicenceQuery;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.topics.selectors.ServerTopicSelectorParser;

import java.util.concurrent.CompletableFuture;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;

/**
 * Link to an acceptor secondary server.
 */
@ThreadSafe
final class RemoteServerSecondaryAcceptorLink extends AbstractRemoteServerSecondaryLink implements ReverseConnectionAcceptor {

    private static final Logger LOG = I18nLogger.getLogger(AbstractRemoteServerSecondaryLink.class);

    /** Host name of the primary  */
    private final String theHostName;

    /** Active session, if any */
    private volatile Session theSession;

    /**
     * Constructor.
     */
    RemoteServerSecondaryAcceptorLink(
            RemoteServers.SecondaryAcceptor server,
            ExtendedSessionFactory sessionFactory,
            LicenceQuery licence,
            CredentialsProvider credentialsProvider,
            ServerTopicSelectorParser topicSelectorParser) {
        super(server, sessionFactory, licence, credentialsProvider, topicSelectorParser);
        // The primary's host name serves as the link's reported identity, as the host in the
        // reverse-session URL, and as the key for licence and failure reporting.
        theHostName = server.getPrimaryHostName();
    }

    @Override
    String getPrimaryIdentity() {
        return theHostName;
    }

    @Override
    public synchronized CompletableFuture<RemoteServers.CheckRemoteServerResult> check() {
        State state = getState();
        if (state == State.CONNECTED) {
            return CHECK_CONNECTED;
        }
        if (state == State.FAILED) {
            return failedCheck();
        }
        return CHECK_INACTIVE;
    }

    @GuardedBy("caller") // Session
    @Override
    void onListenerRegistered(RemoteServerListener listener) {
        if (getState() == State.CONNECTED) {
            listener.onRemoteServerConnected(getServerName(), getSession());
        }
    }

    @Override
    void onNoMoreListeners() {
        // Nothing to do
    }

    @GuardedBy("caller") // Session
    @Override
    void onDisconnected() {
        setFailed("Session connection has been lost");
        notifyDisconnection();
    }

    @Override
    public void acceptConnection(String requestId, NetworkChannel networkChannel, ProtocolVersion negotiatedProtocol) {
        State state = getState();
        if (state == State.CLOSED) {
            if (LOG.isInfoEnabled()) {
                LOG.info("REMOTE_SERVER_SECONDARY_ACCEPTOR_CONNECT_REQUESTED_WHEN_CLOSED", getServerName());
            }
            networkChannel.close();
            return;
        }

        // The volatile field is read once, so the null test and the close act on the same session.
        final Session currentSession = theSession;
        if(currentSession != null) {
            if (LOG.isInfoEnabled()) {
                LOG.info("REMOTE_SERVER_SECONDARY_ACCEPTOR_NEW_PRIMARY_REQUEST", getServerName(), theSession);
            }
            currentSession.close();
            theSession = null;
            notifyDisconnection();
        }

        // CONNECTING is set before the asynchronous credentials lookup, so completeConnection can
        // tell whether the link was closed or changed in the meantime.
        setState(State.CONNECTING);
        if (licenceCheck(theHostName)) {
            getCredentials()
                    .whenComplete(
                        (credentials, ex) -> {
                            if (ex == null) {
                                completeConnection(requestId, networkChannel, negotiatedProtocol, credentials);
                            }
                            else {
                                networkChannel.close();
                                setConnectionFailure(theHostName, ex);
                            }
                        });
        }
        else {
            networkChannel.close();
        }
    }

    private void completeConnection(
            String requestId,
            NetworkChannel networkChannel,
            ProtocolVersion negotiatedProtocol,
            Credentials credentials) {
        // If the state left CONNECTING while credentials were being fetched, for example because
        // the link was closed, the channel is closed and not used.
        if (getState() != State.CONNECTING) {
            networkChannel.close();
            return;
        }
        final String serverName = getServerName();
        LOG.info("REMOTE_SERVER_SECONDARY_ACCEPTOR_ESTABLISHING_SESSION", serverName, theHostName);
        try {
            final SessionFactory sessionFactory =
                getSessionFactory()
                    .requestedProtocol(negotiatedProtocol)
                    .credentials(credentials)
                    .listener(new ConnectionListener())
                    .errorHandler(getErrorHandler());
            final Session session = ((ExtendedSessionFactory)sessionFactory).openReverse(
                    "wss://" + theHostName + ":443", networkChannel);
            // The session is stored before registration completes, so sessionRegistered can
            // compare it with the field and ignore a registration that finishes after a newer
            // session has replaced it.
            theSession = session;
            // Registration sends this server's name and the primary's request id, which ties the
            // new session to that specific request.
            session.feature(InternalRemoteServers.class).registerSecondaryAcceptor(serverName, requestId)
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
            // On a synchronous failure the field is cleared, so a later request does not try to
            // close a session that was never established.
            theSession = null;
            networkChannel.close();
            setConnectionFailure(theHostName, ex);
        }
    }

    /**
     * This method shares the object lock with check(), so the state test and the move to CONNECTED
     * happen as one step relative to it.
     */
    private synchronized void sessionRegistered(Session session) {
        // A link closed, or whose session was replaced, while registration was pending is not moved to CONNECTED.
        if (getState() != State.CLOSED && theSession == session) {
            setConnected(session);
            if (LOG.isInfoEnabled()) {
                LOG.info("REMOTE_SERVER_SECONDARY_ACCEPTOR_ESTABLISHED_SESSION", getServerName(), theHostName);
            }
        }
    }

    private synchronized void sessionRegistrationFailed(Throwable ex) {
        setConnectionFailure(theHostName, ex);
    }

}
