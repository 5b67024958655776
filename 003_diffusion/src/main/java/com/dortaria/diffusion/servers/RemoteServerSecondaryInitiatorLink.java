/*
 * Keeps a session open from this server to a primary at a configured URL for as long as listeners
 * are registered. The first listener moves the link from INACTIVE to CONNECTING; connectSession
 * then fetches credentials, and completeConnection opens the session. A transient failure, or a
 * disconnection of an established session, schedules retry on the executor, which moves RETRYING
 * back to CONNECTING and tries again. Other failures leave the link FAILED. When the last listener
 * goes, a connected session is closed and the link returns to INACTIVE. State changes use
 * compare-and-set, so racing callbacks skip transitions that have become stale.
 */
package com.dortaria.diffusion.servers;

import com.dortaria.diffusion.client.features.control.RemoteServers;
import com.dortaria.diffusion.client.security.authentication.CredentialsProvider;
import com.dortaria.diffusion.client.session.AuthenticationException;
import com.dortaria.diffusion.client.session.Session;
import com.dortaria.diffusion.client.session.SessionEstablishmentException;
import com.dortaria.diffusion.client.session.SessionEstablishmentTransientException;
import com.dortaria.diffusion.client.session.impl.ExtendedSessionFactory;
import com.dortaria.diffusion.client.types.Credentials;
import com.dortaria.diffusion.licence.LicenceQuery;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.topics.selectors.ServerTopicSelectorParser;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;

/**
 * Link to an initiator secondary server.
 */
@ThreadSafe
final class RemoteServerSecondaryInitiatorLink extends AbstractRemoteServerSecondaryLink {

    private static final Logger LOG = I18nLogger.getLogger(RemoteServerSecondaryInitiatorLink.class);

    /** The URL of the server */
    private final String theUrl;

    /** Executor for retries. */
    private final ScheduledExecutorService theExecutor;

    /** Retry delay (ms). */
    private final int theRetryDelay;

    /** The scheduled retry task, if any */
    @GuardedBy("this")
    private ScheduledFuture<?> theScheduledRetry;

    /** We only need to log the first retry message. Subsequent retry messages suppressed until a successful
     * connection. */
    @GuardedBy("this")
    private boolean thisHasLoggedRetryMessage;

    /**
     * retryDelay is in milliseconds. A value of zero or less disables retrying, so a transient
     * failure then leaves the link FAILED.
     */
    RemoteServerSecondaryInitiatorLink(
            RemoteServers.SecondaryInitiator server,
            ExtendedSessionFactory sessionFactory,
            ScheduledExecutorService executor,
            int retryDelay,
            LicenceQuery licence,
            CredentialsProvider credentialsProvider,
            ServerTopicSelectorParser topicSelectorParser) {
        super(server, sessionFactory, licence, credentialsProvider, topicSelectorParser);
        theScheduledRetry = null;
        thisHasLoggedRetryMessage = false;
        theUrl = server.getUrl();
        theExecutor = executor;
        theRetryDelay = retryDelay;
    }

    @Override
    String getPrimaryIdentity() {
        return theUrl;
    }

    @Override
    public synchronized CompletableFuture<RemoteServers.CheckRemoteServerResult> check() {
        State state = getState();

        if (state == State.CONNECTED) {
            return CHECK_CONNECTED;
        }
        else if (state == State.CLOSED || state == State.CONNECTING) {
            return CHECK_INACTIVE;
        }
        else if (state == State.RETRYING) {
            return retryingCheck();
        }
        else if (state == State.FAILED && hasListeners()) {
            // A failed link that has listeners is restarted. The returned future completes after
            // the connection attempt and reports the resulting state, for example CHECK_CONNECTED
            // if the attempt succeeded.
            setState(State.CONNECTING);
            return connectSession().thenCompose(r -> completeCheck());
        }
        else if (licenceCheck(theUrl)) {
            return getCredentials()
                .thenCompose(credentials -> completeTestCheck(credentials))
                .exceptionally(ex -> {
                    // The completeXXX methods should never throw SEEs but just in case.
                    return new CheckRemoteServerResultImpl(
                       RemoteServers.CheckRemoteServerResult.ConnectionState.FAILED,
                       failureMessage(ex));
                });
        }
        else {
            return failedCheck();
        }
    }

    @Override
    public List<RemoteServerRegistry.RemoteServerListenerRegistration> onRemoval() {
        synchronized (this) {
            if (theScheduledRetry != null) {
                // Cancelling the pending retry stops a removed link from reconnecting later. It is
                // done under the same lock that scheduleRetry and retry hold while they set the
                // field.
                theScheduledRetry.cancel(true);
            }
        }
        return super.onRemoval();
    }

    @GuardedBy("caller") // Session
    @Override
    void onListenerRegistered(RemoteServerListener listener) {
        // Only the registration that finds the link INACTIVE starts a connection; the
        // compare-and-set stops a concurrent registration from starting a second one. A later
        // listener is told at once only if the link is already CONNECTED.
        if (compareAndSetState(State.INACTIVE, State.CONNECTING)) {
            connectSession();
        }
        else if (getState() == State.CONNECTED) {
            listener.onRemoteServerConnected(getServerName(), getSession());
        }
    }

    @Override
    void onNoMoreListeners() {
        // Only a CONNECTED link is closed and made INACTIVE. A link that is CONNECTING, RETRYING
        // or FAILED is left in that state.
        if (compareAndSetState(State.CONNECTED, State.INACTIVE)) {
            closeSession();
        }
    }

    @GuardedBy("caller") // Session
    private CompletableFuture<?> connectSession() {
        // When the licence check fails, nothing is attempted and an already-completed future is
        // returned, so callers chained on it, such as check(), go on at once with the state
        // unchanged.
        if (licenceCheck(theUrl)) {
            return getCredentials()
                    .thenAccept(credentials -> {
                        completeConnection(credentials);
                    })
                    .exceptionally(ex -> {
                        // The completeXXX methods should never throw SEEs but just in case.
                        setConnectionFailure(theUrl, ex);
                        return null;
                    });
        }
        return CompletableFuture.completedFuture(null);
    }

    private synchronized void completeConnection(Credentials credentials) {
        // Credentials that arrive after the link has left CONNECTING, for example after removal,
        // are dropped without opening a session.
        if (getState() != State.CONNECTING) {
            return;
        }
        try {
            final Session session = getSessionFactory()
                .credentials(credentials)
                .listener(new ConnectionListener())
                .errorHandler(getErrorHandler())
                .open(theUrl);
            setConnected(session);
            // The flag is reset so that the next run of retries logs its first message again.
            thisHasLoggedRetryMessage = false;
        }
        catch (SessionEstablishmentTransientException ex) {
            // A stack trace is logged only at debug level; otherwise only the message is logged at
            // error level. In both cases the message is recorded and a retry is scheduled from
            // CONNECTING.
            if (LOG.isDebugEnabled()) {
                LOG.debug("REMOTE_SERVER_CONNECTION_FAILED",
                        new Object[]{getServerName(), theUrl, "", ex});
            }
            else if (LOG.isErrorEnabled()) {
                LOG.error("REMOTE_SERVER_CONNECTION_FAILED",
                        new Object[]{getServerName(), theUrl, ex.getLocalizedMessage()});
            }
            setFailureMessage(ex);
            scheduleRetry(State.CONNECTING);
        }
        catch (SessionEstablishmentException
                | IllegalStateException
                | AuthenticationException
                | IllegalArgumentException
                | UnsupportedOperationException ex) {
            // Non-transient failures are not retried.
            setConnectionFailure(theUrl, ex);
        }
    }

    private synchronized CompletableFuture<RemoteServers.CheckRemoteServerResult> completeTestCheck(Credentials credentials) {
        State state = getState();
        // A test connection is opened only in these states; any other state is answered by
        // completeCheck without opening a session.
        if (state == State.INACTIVE || (state == State.FAILED && !hasListeners())) {
            // Test a real connection
            try {
                final Session session = getSessionFactory()
                        .credentials(credentials)
                        .open(theUrl);
                // The test session is closed at once and is never kept as the link's session.
                session.close();
                // A successful test connection clears an earlier failure.
                if (state == State.FAILED) {
                    setState(State.INACTIVE);
                    clearFailureMessage();
                }
                return CHECK_INACTIVE;
            }
            catch (SessionEstablishmentTransientException ex) {
                // After a transient failure the link stays INACTIVE, so a later listener can still
                // connect, but the recorded message makes this check report failure.
                setState(State.INACTIVE);
                setFailureMessage(ex);
                return failedCheck();
            }
            catch (SessionEstablishmentException
                    | IllegalArgumentException
                    | IllegalStateException
                    | AuthenticationException ex) {
                setFailed(ex);
                return failedCheck();
            }
        }
        else {
            return completeCheck();
        }
    }

    private synchronized CompletableFuture<RemoteServers.CheckRemoteServerResult> completeCheck() {
        State state = getState();
        if (state == State.CONNECTED) {
            return CHECK_CONNECTED;
        }
        else if (state == State.FAILED) {
            return failedCheck();
        }
        else if (state == State.RETRYING) {
            return retryingCheck();
        }
        return CHECK_INACTIVE;
    }

    private synchronized void scheduleRetry(State currentState) {
        // A retry is scheduled only when the delay is positive and the state is still
        // currentState. For example, with a delay of 5000, CONNECTING becomes RETRYING and retry
        // runs 5000 ms later. The else branch moves to FAILED only from currentState, so a link
        // closed in the meantime stays closed.
        if (theRetryDelay > 0 && compareAndSetState(currentState, State.RETRYING)) {
            if (!thisHasLoggedRetryMessage) {
                if (LOG.isInfoEnabled()) {
                    LOG.info("REMOTE_SERVER_RETRYING", getServerName(), theUrl, theRetryDelay);
                }
                thisHasLoggedRetryMessage = true;
            }
            theScheduledRetry = theExecutor.schedule(this::retry, theRetryDelay, TimeUnit.MILLISECONDS);
        }
        else {
            compareAndSetState(currentState, State.FAILED);
        }

        // Listeners are notified only when an established connection is lost, not when a
        // connection attempt fails.
        if (currentState == State.CONNECTED) {
            notifyDisconnection();
        }
    }

    @GuardedBy("caller") // Session
    @Override
    void onDisconnected() {
        scheduleRetry(State.CONNECTED);
    }

    private synchronized void retry() {
        // The task is now running, so its reference is dropped. The compare-and-set ensures that a
        // link closed or removed during the delay is not reconnected.
        theScheduledRetry = null;
        if (compareAndSetState(State.RETRYING, State.CONNECTING)) {
            connectSession();
        }
    }

}
