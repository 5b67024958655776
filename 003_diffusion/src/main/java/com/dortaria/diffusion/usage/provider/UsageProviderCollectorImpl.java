package com.dortaria.diffusion.usage.provider;

import com.dortaria.diffusion.client.features.impl.InternalTopics;
import com.dortaria.diffusion.client.internal.routing.UsageProviderTopicRouting;
import com.dortaria.diffusion.client.session.Session;
import com.dortaria.diffusion.client.session.SessionFactory;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.usage.config.UsageCollectorDetail;
import com.dortaria.diffusion.usage.snapshot.UsageSnapshot;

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
 * Individual destination management for a {@link UsageProviderLink provider link}.
 * <p>
 * Manages the state of the collector connection.
 *
 * <P>
 * The state transitions are:
 *
 * <PRE>
 * INACTIVE -> call to openSession() -> CONNECTING, or back to INACTIVE if the open fails
 * CONNECTING -> session connected -> CONNECTED or session closed -> INACTIVE
 * CONNECTED -> drain cache while the connection is active; connection closed or send timeout ->
 * INACTIVE
 * -> close() called -> CLOSING
 * CLOSING -> close snapshot sent or connection not active -> CLOSED
 * close() called in any other state -> CLOSED
 * CLOSED is terminal state.
 * </PRE>
 *
 * <P>
 * After a session is established to a collector (INACTIVE -> CONNECTING -> CONNECTED), the
 * {@code UsageProviderCollector} will asynchronously drain its {@link UsageProviderSnapshotCache cache}
 * of snapshots by sending them to the collector.
 *
 */
@ThreadSafe
final class UsageProviderCollectorImpl implements UsageProviderCollector, Session.Listener, Session.ErrorHandler {

    private static final Logger LOG = I18nLogger.getLogger(UsageProviderCollectorImpl.class);

    /**
     * Index of the collector.
     */
    private final int theIndex;

    /**
     * The name of the collector.
     */
    private final String theUrl;

    /**
     * The listener for any state changes concerning this {@code UsageProviderCollectorImpl}.
     */
    private final UsageProviderCollectorListener theListener;

    /**
     * The provider thread.
     */
    private final UsageProviderThread theProviderThread;

    /**
     * The factory for the session to the collector.
     */
    @GuardedBy("this")
    private SessionFactory theSessionFactory;

    /**
     * The session to the collector.
     */
    @GuardedBy("this")
    private Session theSession;

    /**
     * Used to send usage snapshots.
     */
    @GuardedBy("this")
    private UsageProviderTopicRouting theRouter;

    /**
     * The current status of the collector.
     */
    @GuardedBy("this")
    private final AtomicReference<State> theState = new AtomicReference<>(State.INACTIVE);

    /**
     * Cache of snapshots waiting to be sent to the collector.
     */
    @GuardedBy("itself")
    private final UsageProviderSnapshotCache theCache;

    /**
     * Used to cancel the retry to this {@code UsageProviderCollector} if not yet active.
     */
    @GuardedBy("this")
    private ScheduledFuture<?> theRetryFuture;

    /**
     * Flag used to indicate the snapshot cache is draining.
     */
    private final AtomicBoolean thisIsDraining = new AtomicBoolean(false);

    /**
     * Constructor.
     *
     * @param index the index
     * @param collectorDetail the collector detail
     * @param sessionFactory the session factory.
     * @param providerThread the provider thread.
     * @param listener the listener to this {@code UsageProviderCollectorImpl}.
     * @param cache the cache for snapshots.
     */
    UsageProviderCollectorImpl(
        final int index,
        final UsageCollectorDetail collectorDetail,
        final SessionFactory sessionFactory,
        final UsageProviderThread providerThread,
        final UsageProviderCollectorListener listener,
        final UsageProviderSnapshotCache cache) {

        theIndex = index;
        theUrl = collectorDetail.getUrl();
        theListener = listener;
        theSessionFactory = sessionFactory
            .principal(collectorDetail.getPrincipal())
            .credentials(collectorDetail.getCredentials());
        theProviderThread = providerThread;
        theCache = cache;
    }

    /**
     * Initialisation that requires the {@code UsageProviderCollectorImpl} to be fully constructed.
     */
    synchronized void initialise() {
        // The listener and error handler are registered here rather than in the constructor so
        // that 'this' is not handed out half built. Sessions opened before this call would get no
        // state callbacks and would stay CONNECTING.
        theSessionFactory = theSessionFactory.errorHandler(this).listener(this);
    }

    /**
     * Opens the session.
     * <p>
     * Driven asynchronously.
     */
    @Override
    public void openSession() {
        // The open runs on the provider thread; this call changes no state itself.
        theProviderThread.execute(this::doOpenSession);
    }

    /**
     * Schedules an {@link #openSession()}.
     * <p>
     * Called by the parent when a connection fails.
     *
     * @param retrySeconds the number of seconds to wait.
     */
    @Override
    public synchronized void scheduleOpenSession(final long retrySeconds) {
        // A retry is only scheduled while INACTIVE with none pending, so repeated calls add no
        // extra tasks.
        if (theState.get() == State.INACTIVE && theRetryFuture == null) {
            theRetryFuture = theProviderThread.schedule(this::doOpenSession, retrySeconds);
        }
    }

    /**
     * Opens a session to the collector.
     */
    private void doOpenSession() {
        Session session = null;
        synchronized (this) {
            // Only one open attempt can run at a time. In any other state, including CLOSED after
            // a retry fires late, this does nothing.
            if (theState.compareAndSet(State.INACTIVE, State.CONNECTING)) {
                if (theRetryFuture != null) {
                    // cancel(false) because this may be running as the retry task itself, and
                    // cancelling with interruption would interrupt this thread.
                    theRetryFuture.cancel(false);
                    theRetryFuture = null;
                }
                if (theSession != null) {
                    theSession.close();
                }
                try {
                    LOG.info("USAGE_PROVIDER_CONNECTING", theUrl);
                    // The open returns a session synchronously while the lock is held, so other
                    // synchronized methods wait until it finishes.
                    session = theSessionFactory.open(theUrl);
                    LOG.info("USAGE_PROVIDER_CONNECTED", theUrl);
                    // CONNECTED is reached later in doStateChange, not here.
                    theSession = session;
                }
                catch (final Throwable ex) {
                    // This is an unexpected error
                    if (LOG.isErrorEnabled()) {
                        LOG.error("USAGE_PROVIDER_FAILED_TO_CONNECT", theUrl, ex.getMessage());
                    }
                    theState.set(State.INACTIVE);

                    // The listener is told on the provider thread, outside this lock.
                    theProviderThread.execute(() -> theListener.collectorLost(theIndex,
                        connectionFailedMessage("has failed to establish : " + ex.getMessage())));
                }
            }
        }

        /*
         * If a session has been successfully opened it may already have been discarded as a result of, for example,
         * it being reported as closed before this code can run.
         */
        if (session != null) {
            try {

                // Routing is looked up without the lock. Meanwhile, a close or state change may
                // replace or clear theSession.
                final UsageProviderTopicRouting router =
                    (UsageProviderTopicRouting) session.feature(InternalTopics.class).getTopicRouting();
                synchronized (this) {
                    // A session that is no longer current is stale and is closed rather than kept.
                    if (theSession == session) {
                        theRouter = router;
                    }
                    else {
                        session.close();
                    }
                }

            }
            catch (final Throwable ex) {
                // A failure here is only logged; the state is left unchanged.
                LOG.debug("Failed to establish routing");
            }
        }
    }

    /**
     * Triggers the sending of lost snapshots.
     */
    @Override
    public synchronized void sendAll() {
        // The draining flag allows at most one drain chain at a time.
        if (theState.get() == State.CONNECTED && thisIsDraining.compareAndSet(false, true)) {
            theProviderThread.execute(this::drainCache);
        }
    }

    /**
     * Closes the {@code UsageProviderCollectorImpl}.
     * <p>
     * If connected, a snapshot of type
     * {@link com.dortaria.diffusion.usage.snapshot.SampleSnapshot.SampleSnapshotType#CLOSE}
     * is sent to the collector.
     *
     * @param snapshot the snapshot to send.
     */
    @Override
    public synchronized CompletableFuture<Void> close(final UsageSnapshot snapshot) {
        final CompletableFuture<Void> future = new CompletableFuture<>();
        cancelRetry();
        // Only a connected collector sends the close snapshot. Setting the draining flag makes
        // sendAll's compare-and-set fail while closing.
        if (theState.compareAndSet(State.CONNECTED, State.CLOSING)) {
            thisIsDraining.set(true);
            theProviderThread.execute(() -> doSendCloseSnapshot(snapshot, future));
        }
        else {
            // From any other state, including an already CLOSED one, the collector closes at once
            // and the future completes immediately.
            theState.set(State.CLOSED);
            thisIsDraining.set(false);
            closeSession();
            future.complete(null);
        }
        return future;
    }

    /**
     * Sends a close snapshot to the collector.
     *
     * @param snapshot the snapshot to send
     * @param future the future to complete when the snapshot has been sent.
     */
    private synchronized void doSendCloseSnapshot(
        final UsageSnapshot snapshot, final CompletableFuture<Void> future) {

        // The session may have dropped between close() and this task; then nothing is sent and the
        // close completes normally.
        if (theSession != null && theSession.getState() == Session.State.CONNECTED_ACTIVE) {
            // Whether the send succeeds or fails, the collector ends CLOSED. A failure only makes
            // the returned future complete exceptionally.
            theRouter.sendSnapshot(snapshot).whenComplete((r, ex) -> {
                if (ex == null) {
                    future.complete(null);
                }
                else {
                    logSendError(snapshot, ex);
                    future.completeExceptionally(ex);
                }
                completeClose();
            });
        }
        else {
            completeClose();
            future.complete(null);
        }
    }

    /**
     * Completes the processing of a close collector request once the close snapshot has been sent to the
     * collector.
     */
    private synchronized void completeClose() {
        // The compare-and-set makes the close completion run at most once, from CLOSING only.
        if (theState.compareAndSet(State.CLOSING, State.CLOSED)) {
            closeSession();
        }
    }

    /**
     * Cancels any retry task.
     * <p>
     * Called when an {@link #close} request makes the collector redundant.
     */
    @GuardedBy("caller")
    private void cancelRetry() {
        if (theRetryFuture != null) {
            // Interruption is allowed here because close never runs as the retry task.
            theRetryFuture.cancel(true);
            theRetryFuture = null;
        }
    }

    /**
     * Closes an established session and stops draining.
     */
    @GuardedBy("caller")
    private void closeSession() {
        // Clearing the flag stops any drainCache tasks already queued.
        thisIsDraining.set(false);
        if (theSession != null) {
            theSession.close();
            theSession = null;
            theRouter = null;
        }
    }

    @Override
    public synchronized void onError(final Session session, final Session.SessionError error) {
        // Only log errors for the current session.
        if (session == theSession) {
            LOG.error("USAGE_PROVIDER_SESSION_ERROR", session, error);
        }
    }

    @Override
    public void onSessionStateChanged(final Session session, final Session.State oldState, final Session.State newState) {
        LOG.debug("Usage provider session '{}' state changed : {} -> {}", session, oldState, newState);
        // Any session state change stops the current drain chain; the next sendAll restarts it
        // once CONNECTED.
        thisIsDraining.compareAndSet(true, false);
        // The change is handled on the provider thread, so it is ordered with other collector work
        // and takes the lock outside the session's callback thread.
        theProviderThread.execute(() -> doStateChange(session, newState));
    }

    private synchronized void doStateChange(
        final Session session,
        final Session.State newState) {

        if (newState.isConnected()) {
            // Session connected
            if (theState.compareAndSet(State.CONNECTING, State.CONNECTED)) {
                theSession = session;
                theProviderThread.execute(() -> theListener.collectorActive(theIndex));
            }
            else {
                final State state = theState.get();
                if (state == State.CLOSING || state == State.CLOSED) {
                    /*
                     * An open session has come alive after its 'close' request was received.
                     * Just close the session and discard it.
                     */
                    cancelRetry();
                    // The session has connected after close was requested, so it is discarded.
                    session.close();
                }
                else {
                    // A connection is only expected while connecting
                    LOG.error("Unexpected session connection {}", session);
                }
            }
        }
        else if (newState == Session.State.CLOSED_FAILED && session.getSessionId() == null) {
            // Ignore failures from the session before it has established - the error will be logged.
            return;
        }
        else if (theSession != session) {
            // Callbacks for sessions that are no longer current only close those sessions.
            session.close();
        }
        else if (newState.isClosed()) {
            theSession = null;
            theRouter = null;
            final State state = theState.get();
            // From CLOSING or CLOSED there is no move back to INACTIVE. The listener hears only of
            // CLOSED_FAILED and CLOSED_BY_SERVER; other closes go back to INACTIVE without notice.
            if (state == State.CONNECTED || state == State.CONNECTING) {
                theState.set(State.INACTIVE);
                if (newState == Session.State.CLOSED_FAILED) {
                    theProviderThread.execute(() -> theListener.collectorLost(theIndex,
                        connectionFailedMessage("has been lost.")));
                }
                else if (newState == Session.State.CLOSED_BY_SERVER) {
                    theProviderThread.execute(() -> theListener.collectorLost(theIndex,
                        connectionFailedMessage("has been closed by the server.")));
                }
            }
        }
        else if (newState != Session.State.CONNECTING) {
            // CONNECTING is the only other state accepted; anything else throws on the provider
            // thread.
            throw new IllegalStateException("Unexpected state " + newState);
        }
    }

    /**
     * @return the current state of this {@code UsageProviderCollectorImpl}.
     */
    synchronized State getState() {
        return theState.get();
    }

    private String connectionFailedMessage(final String message) {
        return "Connection to usage collector at " + theUrl + ' ' + message;
    }

    @Override
    public String toString() {
        return theUrl;
    }

    /**
     * Recursively sends the next snapshot in the cache to the collector.
     * <p>
     * Will only send a snapshot, hence modify the cache, if both
     * the state is currently {@link State#CONNECTED} and the draining flag is set.
     * </p><p>
     * If sending the snapshot times out the connection is closed.
     */
    private synchronized void drainCache() {
        final State state = theState.get();
        // The flag, the state and the session are checked again for each snapshot, so a close or
        // state change stops the chain between sends.
        if (thisIsDraining.get() && state == State.CONNECTED && theSession.getState() == Session.State.CONNECTED_ACTIVE) {
            // A snapshot leaves the cache only after a successful send, so on failure it stays for
            // the next sendAll.
            final UsageSnapshot snapshot = theCache.next();
            if (snapshot != null) {
                try {
                    // This waits up to 10 seconds while holding the lock.
                    theRouter
                        .sendSnapshot(snapshot)
                        .get(10, TimeUnit.SECONDS);

                    // Each send schedules the next as a separate task rather than looping, so
                    // other provider-thread work can run in between. A null from remove means the
                    // snapshot was already gone, and draining stops.
                    if (theCache.remove(snapshot) != null) {
                        theProviderThread.execute(this::drainCache);
                    }
                    else {
                        thisIsDraining.compareAndSet(true, false);
                    }
                }
                catch (final InterruptedException ex) {
                    logSendError(snapshot, ex);
                    Thread.currentThread().interrupt();
                }
                catch (final TimeoutException ex) {
                    logSendError(snapshot, ex);
                    handleSendTimeout();
                }
                catch (final ExecutionException ex) {
                    logSendError(snapshot, ex);

                    // Only a timeout, direct or as the cause, drops the connection; other send
                    // failures keep the session.
                    if (ex.getCause() instanceof TimeoutException) {
                        handleSendTimeout();
                    }
                    else {
                        thisIsDraining.compareAndSet(true, false);
                    }
                }
            }
            else {
                thisIsDraining.compareAndSet(true, false);
            }
        }
    }

    private void handleSendTimeout() {
        // closeSession also clears the draining flag.
        closeSession();
        // The listener is told only if the collector was still CONNECTED.
        if (theState.compareAndSet(State.CONNECTED, State.INACTIVE)) {
            theProviderThread.execute(() -> theListener.collectorLost(theIndex,
                connectionFailedMessage("closed because of timeout")));
        }
    }

    private static void logSendError(final UsageSnapshot snapshot, final Throwable ex) {
        final String exMessage = ex.getMessage();
        final String exClass = ex.getClass().getSimpleName();
        // With a null message only the class name is logged, for example "TimeoutException".
        // Otherwise the text reads like "<message> : sending CLOSE number 5".
        final String message =
            exMessage == null ?
            exClass :
            exMessage + " : sending " + snapshot.getSampleSnapshot().getSampleSnapshotType()
            + " number " + snapshot.getSampleSnapshot().getSnapshotNumber();
        final Throwable cause = ex.getCause();
        if (LOG.isDebugEnabled()) {
            // At debug level the exception is passed for a stack trace; at warn level only the
            // messages are logged.
            LOG.debug("USAGE_PROVIDER_SEND_ERROR", new Object[]
                {message,
                 cause != null ? cause.getMessage() : exClass,
                 ex});
        }
        else if (LOG.isWarnEnabled()) {
            LOG.warn("USAGE_PROVIDER_SEND_ERROR", message, cause != null ? cause.getMessage() : exClass);
        }
    }

    /**
     * The state of a collector.
     *
     */
    enum State {

        /**
         * The destination is not connected.
         */
        INACTIVE,

        /**
         * Currently trying to connect
         */
        CONNECTING,

        /**
         * Connection established.
         */
        CONNECTED,

        /**
         * Closing; the close snapshot is being sent.
         */
        CLOSING,

        /**
         * The collector is closed.
         */
        CLOSED
    }
}
