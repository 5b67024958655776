package com.dortaria.diffusion.servers;

import static com.dortaria.diffusion.licence.LicenceQuery.ProductFeature.REMOTE_CONNECTIONS;
import static java.util.concurrent.CompletableFuture.completedFuture;

import com.dortaria.diffusion.client.features.control.RemoteServers.CheckRemoteServerResult;
import com.dortaria.diffusion.client.features.control.RemoteServers.CheckRemoteServerResult.ConnectionState;
import com.dortaria.diffusion.client.features.control.RemoteServers.RemoteServer.Type;
import com.dortaria.diffusion.licence.LicenceQuery;
import com.dortaria.diffusion.logs.i18n.I18nLogger;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicReference;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;

/**
 * The Abstract base class for remote server links.
 *
 */
@ThreadSafe
@SuppressWarnings("PMD.TooManyFields")
abstract class AbstractRemoteServerLink implements RemoteServerLink {

    private static final Logger LOG = I18nLogger.getLogger(AbstractRemoteServerLink.class);

    /**
     * The connection state.
     */
    enum State {

        /**
         * Link has been added or removed, but session processing has not been setup.
         */
        INACTIVE,

        /**
         * Connecting to the remote server.
         */
        CONNECTING,

        /**
         * This server has been successfully connected to.
         */
        CONNECTED,

        /**
         * Primary server is being re-tried.
         */
        RETRYING,

        /**
         * Remote server session has failed.
         */
        FAILED,

        /**
         * This link has been closed. Once closed the state no longer changes.
         */
        CLOSED
    };

    /**
     * Future already completed with a connected result.
     */
    static final CompletableFuture<CheckRemoteServerResult> CHECK_CONNECTED =
        completedFuture(new CheckRemoteServerResultImpl(ConnectionState.CONNECTED, ""));

    /**
     * Future already completed with a not connected, inactive result.
     */
    static final CompletableFuture<CheckRemoteServerResult> CHECK_INACTIVE =
        completedFuture(new CheckRemoteServerResultImpl(ConnectionState.INACTIVE, ""));
    private final String theServerName;
    private final Type theType;
    private final LicenceQuery theLicence;
    private final AtomicReference<State> theState =
        new AtomicReference<>(State.INACTIVE);

    /**
     * An empty string means there is no failure. It is reported in FAILED and RETRYING check
     * results. Writers marked as guarded by the caller rely on the caller holding the lock.
     */
    @GuardedBy("this")
    private String theFailureMessage = "";

    /**
     * Constructor.
     *
     * @param remoteServerDefinition the remote server definition
     * @param licence the local licence
     */
    AbstractRemoteServerLink(
        RemoteServerDefinition remoteServerDefinition,
        LicenceQuery licence) {
        theServerName = remoteServerDefinition.getName();
        theType = remoteServerDefinition.getType();
        theLicence = licence;
    }

    @Override
    public final String getServerName() {
        return theServerName;
    }

    @Override
    public final Type getType() {
        return theType;
    }

    /**
     * @return the state
     */
    final State getState() {
        return theState.get();
    }

    /**
     * Set the state.
     *
     * @param state the state
     */
    final void setState(State state) {
        getAndSetState(state);
    }

    /**
     * Set the state returning the previous state.
     *
     * @param newState the new state
     * @return the old state
     */
    final State getAndSetState(State newState) {
        // CLOSED is terminal: if the link was already closed, the swap is undone and CLOSED is
        // returned, so callers can detect that the link was closed. No state change is logged in
        // that case.
        State oldState = theState.getAndSet(newState);
        if (oldState == State.CLOSED) {
            theState.set(State.CLOSED);
        }
        else {
            logStateChange(oldState, newState);
        }
        return oldState;
    }

    /**
     * Compare and set state.
     *
     * @param oldState the expected state
     * @param newState the new state
     * @return true if state was changed to newState
     */
    final boolean compareAndSetState(State oldState, State newState) {
        // This succeeds only when the current state is exactly oldState, so a CLOSED link never
        // moves unless oldState is CLOSED.
        if (theState.compareAndSet(oldState, newState)) {
            logStateChange(oldState, newState);
            return true;
        }
        return false;
    }

    private void logStateChange(State oldState, State newState) {
        // Setting the same state again is not logged.
        if (oldState != newState) {
            LOG.info(
                "REMOTE_SERVER_CONNECTION_STATE_CHANGED",
                theServerName,
                oldState,
                newState);
        }
    }

    /**
     * Set the state to connecting and clear any state failure message.
     */
    @GuardedBy("caller")
    final void setConnecting() {
        setState(State.CONNECTING);
        clearFailureMessage();
    }

    /**
     * Set the state to retrying and clear any state failure message.
     */
    @GuardedBy("caller")
    final void setRetrying() {
        setState(State.RETRYING);
        clearFailureMessage();
    }

    /**
     * Set the state to failed and set the state failure message.
     *
     * @param ex the exception
     */
    @GuardedBy("caller")
    final void setFailed(Throwable ex) {
        setState(State.FAILED);
        // The state is set before the message, so a reader that does not hold the lock can briefly
        // see FAILED with the previous message.
        theFailureMessage =  failureMessage(ex);
    }

    /**
     * Set the state to failed and set the state failure message.
     *
     * @param message the message
     */
    @GuardedBy("caller")
    final void setFailed(String message) {
        setState(State.FAILED);
        theFailureMessage =  message;
    }

    /**
     * Set the state failure message.
     *
     * @param ex the exception
     */
    @GuardedBy("caller")
    final void setFailureMessage(Throwable ex) {
        theFailureMessage =  failureMessage(ex);
    }

    /**
     * Set the state failure message.
     *
     * @param message the state failure message
     */
    @GuardedBy("caller")
    final void setFailureMessage(String message) {
        theFailureMessage =  message;
    }

    @GuardedBy("caller")
    final void clearFailureMessage() {
        theFailureMessage =  "";
    }

    @GuardedBy("caller")
    final String getFailureMessage() {
        return theFailureMessage;
    }

    @GuardedBy("caller")
    final void setConnectionError(
        String messageId,
        String url,
        Throwable ex) {
        // Errors are only recorded and logged while connecting. An error that arrives after the
        // link has moved on, for example to CLOSED or CONNECTED, is ignored.
        if (getState() == State.CONNECTING) {
            setFailed(ex);
            LOG.error(
                messageId,
                theServerName,
                url,
                theFailureMessage,
                ex);
        }
    }

    /**
     * Check the remote server feature is licensed.
     *
     * @param url the server url to connect to
     * @return true if licensed
     */
    @GuardedBy("caller")
    final boolean licenceCheck(String url) {
        // An unlicensed link ends up FAILED with a fixed message and no connection attempt,
        // because the caller gets false.
        if (!theLicence.isLicensed(REMOTE_CONNECTIONS)) {
            LOG.error(
                "LICENCE_NOT_LICENSED_FOR_FEATURE",
                REMOTE_CONNECTIONS);
            setState(State.FAILED);
            theFailureMessage =
                "Feature '" + REMOTE_CONNECTIONS + "' is not licensed.";
            return false;
        }
        return true;
    }

    /**
     * @return a completed failed check result
     */
    @GuardedBy("caller")
    final CompletableFuture<CheckRemoteServerResult> failedCheck() {
        CompletableFuture<CheckRemoteServerResult> cf = new CompletableFuture<>();
        // The result captures the failure message as it is at the time of the call.
        cf.complete(new CheckRemoteServerResultImpl(ConnectionState.FAILED, theFailureMessage));
        return cf;
    }

    /**
     * @return a completed retrying check result
     */
    @GuardedBy("caller")
    final CompletableFuture<CheckRemoteServerResult> retryingCheck() {
        CompletableFuture<CheckRemoteServerResult> cf = new CompletableFuture<>();
        // This takes the same snapshot as failedCheck, but reports RETRYING.
        cf.complete(new CheckRemoteServerResultImpl(ConnectionState.RETRYING, theFailureMessage));
        return cf;
    }

    @Override
    public final String toString() {
        return theType + " " + theServerName;
    }

    /**
     * ex must not be null. Each cause is appended in chain order, for example "IOException : x -
     * caused by ConnectException : y". A null localized message appears as "null".
     */
    static String failureMessage(Throwable ex) {
        StringBuilder sb = new StringBuilder(ex.getClass().getSimpleName());
        sb.append(" : ")
            .append(ex.getLocalizedMessage());
        for (Throwable cause = ex.getCause(); cause != null; cause = cause.getCause()) {
            sb.append(" - caused by ")
                .append(cause.getClass().getSimpleName())
                .append(" : ")
                .append(cause.getLocalizedMessage());
        }
        return sb.toString();
    }

}
