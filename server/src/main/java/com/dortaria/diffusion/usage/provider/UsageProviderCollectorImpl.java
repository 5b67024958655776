/*
 * Manages one session to a usage collector and pushes cached snapshots over it, running all work
 * on the shared provider thread. theState moves from INACTIVE to CONNECTING to CONNECTED while
 * opening, and to CLOSING and CLOSED on shutdown; session callbacks either advance it or return it
 * to INACTIVE. Each loss is reported to the listener with this collector's index, so the link can
 * retry or switch. Once connected, sendAll starts drainCache, which sends one cached snapshot,
 * removes it and re-queues itself until the cache is empty or an error stops it. initialise must
 * run before the first open, so that errors and state changes from the factory's sessions reach
 * this object.
 */
package com.dortaria.diffusion.usage.provider;

import com.dortaria.diffusion.client.features.impl.InternalTopics;
import com.dortaria.diffusion.client.internal.routing.UsageProviderTopicRouting;
import com.dortaria.diffusion.client.session.Session;
import com.dortaria.diffusion.client.session.SessionFactory;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.usage.config.UsageCollectorDetail;
import com.dortaria.diffusion.usage.snapshot.UsageSnapshot;
import com.dortaria.diffusion.utils.ConfigurationUtils;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;

/**
 * Connects to a collector and sends snapshots to it.
 *
 * When connected it sends all cached snapshots to the collector. If there are
 * no pending snapshots it waits for more.
 */
@ThreadSafe
final class UsageProviderCollectorImpl
    implements UsageProviderCollector, Session.Listener, Session.ErrorHandler {

    private static final Logger LOG =
        I18nLogger.getLogger(UsageProviderCollectorImpl.class);

    /**
     * Position in the collector list, passed back in every listener callback so the link can tell
     * which collector is current.
     */
    private final int theIndex;
    private final String theUrl;
    private final UsageProviderCollectorListener theListener;
    private final UsageProviderThread theProviderThread;
    /**
     * Reassigned by initialise to register this object as error handler and listener; sessions
     * opened before that call do not report here.
     */
    @GuardedBy("this") private SessionFactory theSessionFactory;
    /**
     * The session currently owned, or null when there is none; callbacks for any other session
     * close that session.
     */
    @GuardedBy("this") private Session theSession;
    /**
     * Routing of the current session, used to send snapshots; it is set only after routing has
     * been obtained, and it is cleared together with the session.
     */
    @GuardedBy("this") private UsageProviderTopicRouting theRouter;
    /**
     * Atomic for its compare-and-set transitions, but also read and written under this lock.
     */
    @GuardedBy("this") private final AtomicReference<State> theState =
        new AtomicReference<>(State.INACTIVE);
    /**
     * A snapshot is removed only after a successful send, so a failed or timed-out send leaves it
     * cached for the next drain.
     */
    @GuardedBy("itself") private final UsageProviderSnapshotCache theCache;
    /**
     * Pending delayed reopen; at most one is scheduled at a time.
     */
    @GuardedBy("this") private ScheduledFuture<?> theRetryFuture;
    /**
     * True while a drain chain is queued or running; it blocks a second chain, and clearing it
     * stops the current chain at its next step.
     */
    private final AtomicBoolean thisIsDraining = new AtomicBoolean(false);
    /**
     * Seconds to wait for each send in drainCache, read from a system property with a default of
     * 10.
     */
    private final long theSendTimeout;

    /**
     * Creates a collector connection.
     *
     * @param index the index of this within all collectors.
     * @param collectorDetail the collector to connect to
     * @param sessionFactory the session factory to use
     * @param providerThread the provider thread
     * @param listener the listener
     * @param cache the cache of snapshots
     */
    UsageProviderCollectorImpl(
        int index,
        UsageCollectorDetail collectorDetail,
        SessionFactory sessionFactory,
        UsageProviderThread providerThread,
        UsageProviderCollectorListener listener,
        UsageProviderSnapshotCache cache) {

        theIndex = index;
        theUrl = collectorDetail.getUrl();
        theListener = listener;
        // Principal and credentials are applied here; the error handler and listener are added
        // later by initialise.
        theSessionFactory = sessionFactory.principal(collectorDetail.getPrincipal())
            .credentials(collectorDetail.getCredentials());
        theProviderThread = providerThread;
        theCache = cache;
        theSendTimeout = ConfigurationUtils.getLongSystemProperty("diffusion.usage.provider.send.timeout", 10L);
    }

    /**
     * Without this call, the state-change callbacks that move CONNECTING to CONNECTED are not
     * registered on opened sessions.
     */
    synchronized void initialise() {
        theSessionFactory = theSessionFactory
            .errorHandler(this).listener(this);
    }

    @Override
    public void openSession() {
        // The connect runs on the provider thread, so callers never block on it.
        theProviderThread.execute(this::doOpenSession);
    }

    @Override
    public synchronized void scheduleOpenSession(long afterSeconds) {
        // A retry is scheduled only when idle and none is pending, so retries do not stack and
        // nothing is scheduled while connecting, connected or closing.
        if (theState.get() == State.INACTIVE && theRetryFuture == null) {
            theRetryFuture = theProviderThread.schedule(
                this::doOpenSession,
                afterSeconds);
        }
    }

    /**
     * Opens only from INACTIVE. The connect runs under the lock, so close and state callbacks wait
     * for it. The routing lookup runs after the lock is released, and the session is then checked
     * again because a callback may have replaced or cleared it in the meantime.
     */
    private void doOpenSession() {
        Session session = null;

        synchronized (this) {
            if (theState.compareAndSet(State.INACTIVE, State.CONNECTING)) {
                // A direct open supersedes any scheduled retry, and a retry that runs this method
                // clears its own future.
                if (theRetryFuture != null) {
                    theRetryFuture.cancel(false);
                    theRetryFuture = null;
                }

                // Any leftover session is closed before a new one replaces it.
                if (theSession != null) {
                    theSession.close();
                }

                try {
                    LOG.info("USAGE_PROVIDER_CONNECTING", theUrl);
                    // Blocks until the connect succeeds or fails; the state becomes CONNECTED only
                    // later, in doStateChange.
                    session = theSessionFactory.open(theUrl);
                    LOG.info("USAGE_PROVIDER_CONNECTED", theUrl);
                    theSession = session;
                }
                catch (Throwable ex) {
                    if (LOG.isWarnEnabled()) {
                        LOG.warn(
                            "USAGE_PROVIDER_FAILED_TO_CONNECT",
                            theUrl,
                            ex.getMessage());
                    }
                    // Returning to INACTIVE lets the listener's follow-up openSession or
                    // scheduleOpenSession be accepted.
                    theState.set(State.INACTIVE);

                    // The listener runs in a later provider-thread task, outside this lock.
                    theProviderThread.execute(
                        () ->
                            theListener.collectorLost(
                                theIndex,
                                connectionFailedMessage(
                                    "has failed to establish : " +
                                        ex.getMessage())));
                }
            }
        }

        if (session != null) {
            try {
                UsageProviderTopicRouting router =
                    (UsageProviderTopicRouting)session
                        .feature(InternalTopics.class)
                        .getTopicRouting();
                synchronized (this) {
                    // If the session changed while routing was fetched, this session is stale and
                    // is closed instead of being adopted.
                    if (theSession == session) {
                        theRouter = router;
                    }
                    else {
                        session.close();
                    }
                }
            }
            catch (Throwable ex) {
                // Without routing the session cannot be used, so it is closed and reported lost.
                LOG.debug("Failed to establish routing");
                synchronized (this) {
                    if (theSession == session) {
                        closeSession();
                        // Only a collector that was still connecting or connected is reported
                        // lost, so a close already in progress does not trigger a retry.
                        if (theState.compareAndSet(State.CONNECTING, State.INACTIVE) ||
                            theState.compareAndSet(State.CONNECTED, State.INACTIVE)) {
                            theProviderThread.execute(
                                () -> theListener.collectorLost(
                                    theIndex,
                                    connectionFailedMessage(
                                        "has failed to establish routing : " +
                                            ex.getMessage())));
                        }
                    }
                }
            }
        }
    }

    @Override
    public synchronized void sendAll() {
        // At most one drain chain starts here; the flag is cleared when the chain ends.
        if (theState.get() == State.CONNECTED &&
            thisIsDraining.compareAndSet(false, true)) {

            theProviderThread.execute(this::drainCache);
        }
    }

    @Override
    public synchronized CompletableFuture<Void> close(UsageSnapshot snapshot) {
        CompletableFuture<Void> future = new CompletableFuture<>();

        // A pending reconnect must not run once closing has begun; cancel(true) may interrupt it
        // if it is already running.
        cancelRetry();

        if (theState.compareAndSet(State.CONNECTED, State.CLOSING)) {
            // Setting the flag stops sendAll from starting another drain, and any queued drain
            // stops because the state is no longer CONNECTED.
            thisIsDraining.set(true);
            theProviderThread.execute(
                () -> doSendCloseSnapshot(snapshot, future));
        }
        else {
            // In any other state there is nothing to flush, so the collector closes at once and
            // the future completes normally.
            theState.set(State.CLOSED);
            thisIsDraining.set(false);
            closeSession();
            future.complete(null);
        }

        return future;
    }

    /**
     * Runs on the provider thread. If the session is gone or not active, the snapshot is dropped
     * and closing finishes at once. Otherwise the send's outcome completes the future, and only
     * after that is the session closed.
     */
    private void doSendCloseSnapshot(
        UsageSnapshot snapshot,
        CompletableFuture<Void> future) {

        UsageProviderTopicRouting router;

        synchronized (this) {
            if (theSession == null ||
                theSession.getState() != Session.State.CONNECTED_ACTIVE) {
                completeClose();
                future.complete(null);
                return;
            }
            router = theRouter;
        }

        // The send is awaited asynchronously rather than with get, and its callback is run on the
        // provider thread.
        router.sendSnapshot(snapshot).whenCompleteAsync(
            (r, ex) -> {
                if (ex == null) {
                    future.complete(null);
                }
                else {
                    logSendError(snapshot, ex);
                    future.completeExceptionally(ex);
                }
                completeClose();
            },
            theProviderThread::execute);
    }

    /**
     * Only the first call after close moves CLOSING to CLOSED and closes the session; later calls,
     * or calls after close went straight to CLOSED, do nothing.
     */
    private synchronized void completeClose() {
        if (theState.compareAndSet(State.CLOSING, State.CLOSED)) {
            closeSession();
        }
    }

    @GuardedBy("caller")
    private void cancelRetry() {
        // The caller must hold this lock.
        if (theRetryFuture != null) {
            theRetryFuture.cancel(true);
            theRetryFuture = null;
        }
    }

    @GuardedBy("caller")
    private void closeSession() {
        thisIsDraining.set(false);
        if (theSession != null) {
            theSession.close();
            theSession = null;
            theRouter = null;
        }
    }

    @Override
    public synchronized void onError(Session session, Session.SessionError error) {
        // Errors from sessions other than the current one are ignored.
        if (session == theSession) {
            LOG.error("USAGE_PROVIDER_SESSION_ERROR", session, error);
        }
    }

    @Override
    public void onSessionStateChanged(
        Session session,
        Session.State oldState,
        Session.State newState) {

        LOG.debug(
            "Usage provider session '{}' state changed : {} -> {}",
            session, oldState, newState);

        // Any state change stops the current drain; sendAll restarts it once the collector is
        // reported active again.
        thisIsDraining.compareAndSet(true, false);

        // The callback only logs and forwards; the real handling runs on the provider thread under
        // the lock.
        theProviderThread.execute(
            () -> doStateChange(session, newState));
    }

    /**
     * Sessions are matched by identity against theSession. A connected callback while CONNECTING
     * adopts the session and reports collectorActive; if closing has started, the session is
     * closed; in any other state it is logged as unexpected.
     */
    private synchronized void doStateChange(
        Session session,
        Session.State newState) {

        if (newState.isConnected()) {
            if (theState.compareAndSet(State.CONNECTING, State.CONNECTED)) {
                theSession = session;
                theProviderThread.execute(
                    () -> theListener.collectorActive(theIndex));
            }
            else {
                State state = theState.get();
                if (state == State.CLOSING || state == State.CLOSED) {
                    cancelRetry();
                    session.close();
                }
                else {
                    LOG.error(
                        "UNEXPECTED_ERROR",
                        "Unexpected session connection " + session);
                }
            }
            return;
        }
        else if (newState == Session.State.CLOSED_FAILED && session.getSessionId() == null) {
            // A failed connection attempt without a session is handled where
            // the session is opened.
            return;
        }

        if (theSession != session) {
            // Not the current session, so just close it.
            session.close();
            return;
        }

        // A closed current session is cleared and the collector returns to INACTIVE. Only
        // CLOSED_FAILED and CLOSED_BY_SERVER are reported as lost, so other kinds of close leave
        // it idle with no retry.
        if (newState.isClosed()) {
            theSession = null;
            theRouter = null;

            State state = theState.get();
            // While CLOSING or CLOSED the state is left alone, so the close sequence can finish
            // it.
            if (state == State.CONNECTED || state == State.CONNECTING) {
                theState.set(State.INACTIVE);

                if (newState == Session.State.CLOSED_FAILED) {
                    theProviderThread.execute(
                        () -> theListener.collectorLost(
                            theIndex,
                            connectionFailedMessage("has been lost.")));
                }
                else if (newState == Session.State.CLOSED_BY_SERVER) {
                    theProviderThread.execute(
                        () -> theListener.collectorLost(
                            theIndex,
                            connectionFailedMessage(
                                "has been closed by the server.")));
                }
            }
        }
        else if (newState != Session.State.CONNECTING) {
            // Any state that is not connected, closed or connecting is rejected; the exception is
            // thrown on the provider thread.
            throw new IllegalStateException("Unexpected state " + newState);
        }
    }

    synchronized State getState() {
        return theState.get();
    }

    /**
     * Example: "Connection to usage collector at " + url + " has been lost."
     */
    private String connectionFailedMessage(String message) {
        return "Connection to usage collector at " + theUrl + " " + message;
    }

    @Override
    public String toString() {
        // The link logs the collector by this value, so retry messages show the URL.
        return theUrl;
    }

    /**
     * Sends one snapshot per task, waiting up to theSendTimeout seconds, then re-queues itself
     * instead of looping, so other provider-thread tasks such as state changes can run between
     * sends. The chain stops when the flag is cleared, the state leaves CONNECTED, or the session
     * is no longer active.
     */
    private synchronized void drainCache() {
        State state = theState.get();
        if (thisIsDraining.get() && state == State.CONNECTED
                && theSession.getState() == Session.State.CONNECTED_ACTIVE) {
            UsageSnapshot snapshot = theCache.next();
            if (snapshot != null) {
                try {
                    theRouter.sendSnapshot(snapshot).get(theSendTimeout, TimeUnit.SECONDS);
                    // The chain continues only if remove returns the snapshot; a null result ends
                    // it.
                    if (theCache.remove(snapshot) != null) {
                        theProviderThread.execute(this::drainCache);
                    }
                    else {
                        thisIsDraining.compareAndSet(true, false);
                    }
                }
                catch (InterruptedException ex) {
                    drainError(snapshot, ex);
                    // Restores the interrupt status; the chain stops and the snapshot stays
                    // cached.
                    Thread.currentThread().interrupt();
                }
                catch (TimeoutException ex) {
                    drainError(snapshot, ex);
                    // A timed-out send is treated as a dead connection: the session is closed and
                    // the collector is reported lost, so the link backs off or switches.
                    handleSendTimeout();
                }
                catch (ExecutionException ex) {
                    drainError(snapshot, ex);
                    // Other failures only stop the chain; the snapshot stays cached and is sent
                    // again on the next sendAll.
                    if (ex.getCause() instanceof TimeoutException) {
                        handleSendTimeout();
                    }
                }
            }
            else {
                thisIsDraining.compareAndSet(true, false);
            }
        }
        else {
            thisIsDraining.compareAndSet(true, false);
        }
    }

    @GuardedBy("caller")
    private void drainError(UsageSnapshot snapshot, Throwable ex) {
        // The caller holds the lock; this logs the failure and ends the drain chain.
        logSendError(snapshot, ex);
        thisIsDraining.compareAndSet(true, false);
    }

    /**
     * Runs under drainCache's lock. The session is closed before the state check, and the loss is
     * reported only if the state was still CONNECTED.
     */
    private void handleSendTimeout() {
        closeSession();
        if (theState.compareAndSet(State.CONNECTED, State.INACTIVE)) {
            theProviderThread.execute(
                () -> theListener.collectorLost(
                    theIndex,
                    connectionFailedMessage("closed because of timeout")));
        }
    }

    /**
     * State of the service.
     */
    enum State {
        /**
         * Initial state - no session connection active.
         */
        INACTIVE,
        /**
         * The session is being opened.
         */
        CONNECTING,
        /**
         * The session is open.
         */
        CONNECTED,
        /**
         * The final snapshot is being sent.
         */
        CLOSING,
        /**
         * The final snapshot has been sent and the session closed.
         */
        CLOSED
    }

    /**
     * The message names the snapshot's type and number, or only the exception class when the
     * exception has no message; the stack trace is logged at debug level only, otherwise a warning
     * is logged without it.
     */
    private static void logSendError(UsageSnapshot snapshot, Throwable ex) {
        String exMessage = ex.getMessage();
        String exClass = ex.getClass().getSimpleName();
        String message = exMessage == null ?
            exClass :
            exMessage + " : sending " +
                snapshot.getSampleSnapshot().getSampleSnapshotType() +
                " number " +
                snapshot.getSampleSnapshot().getSnapshotNumber();
        Throwable cause = ex.getCause();
        if (LOG.isDebugEnabled()) {
            LOG.debug(
                "USAGE_PROVIDER_SEND_ERROR",
                message,
                cause == null ? exClass : cause.getMessage(),
                ex);
        }
        else if (LOG.isWarnEnabled()) {
            LOG.warn(
                "USAGE_PROVIDER_SEND_ERROR",
                message,
                cause == null ? exClass : cause.getMessage());
        }
    }

}
