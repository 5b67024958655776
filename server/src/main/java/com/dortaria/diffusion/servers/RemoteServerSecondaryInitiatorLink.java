package com.dortaria.diffusion.servers;

import com.dortaria.diffusion.client.FixedReconnectionStrategy;
import com.dortaria.diffusion.client.features.control.RemoteServers;
import com.dortaria.diffusion.client.security.authentication.RemoteServerConfigurator;
import com.dortaria.diffusion.client.session.AuthenticationException;
import com.dortaria.diffusion.client.session.Session;
import com.dortaria.diffusion.client.session.SessionEstablishmentException;
import com.dortaria.diffusion.client.session.SessionEstablishmentTransientException;
import com.dortaria.diffusion.client.session.SessionFactory;
import com.dortaria.diffusion.client.session.impl.ExtendedSessionFactory;
import com.dortaria.diffusion.client.session.reconnect.ReconnectionStrategy;
import com.dortaria.diffusion.licence.LicenceQuery;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.topics.selectors.ServerTopicSelectorParser;
import com.dortaria.diffusion.util.concurrent.ConcurrencyUtilities;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;

/**
 * An implementation of {@link RemoteServerLink} for secondary initiator
 * remote servers.
 */
@ThreadSafe
final class RemoteServerSecondaryInitiatorLink extends AbstractRemoteServerSecondaryLink {
  /**
   * Logger.
   */
  private static final Logger LOG = I18nLogger.getLogger(RemoteServerSecondaryInitiatorLink.class);

  /**
   * The URL of the remote server being linked to.
   */
  private final String theUrl;

  /**
   * The {@link ScheduledExecutorService} to use to schedule reconnect
   * attempts.
   */
  private final ScheduledExecutorService theExecutor;

  /**
   * The delay before each reconnect attempt.
   */
  private final int theRetryDelay;

  /**
   * {@code true} if reconnection is enabled for this link.
   */
  private final boolean theReconnectionEnabled;

  /**
   * The length of time, in milliseconds, to wait for a connection attempt
   * during {@link #check check(retry)}.
   */
  private final long theConnectAttemptWait;

  /**
   * The future task for the next reconnect attempt. {@code null} if the link
   * is connected or no reconnect is in progress.
   */
  @GuardedBy("this")
  private ScheduledFuture<?> theScheduledRetry = null;

  /**
   * {@code true} if the retry message has been logged since the last
   * successful connection. Used to reduce the amount of logging when a server
   * is down for an extended period of time.
   */
  @GuardedBy("this")
  private boolean thisHasLoggedRetryMessage = false;

  /**
   * A session that was closed after {@link #completeConnection
   * completeConnection()} was invoked but before the returned session has
   * been set as the connected session.
   */
  @GuardedBy("this")
  private Session theSessionClosedWhileConnecting = null;

  /**
   * A future that completes when the current connection attempt finishes.
   * <p>
   * Is {@link ConcurrencyUtilities#nullCompletedFuture} when not trying to
   * connect.
   */
  @GuardedBy("this")
  private CompletableFuture<Void> theConnectAttempt = ConcurrencyUtilities.nullCompletedFuture();


  /**
   * Constructor.
   *
   * @param secondaryInitiator              the remote server to configure
   *                                        from.
   * @param factory                         the {@link SessionFactory} to use
   *                                        to create sessions.
   * @param executor                        the {@link
   *                                        ScheduledExecutorService} to use
   *                                        to schedule reconnect attempts.
   * @param retryDelay                      the delay, in milliseconds
   *                                        between reconnect attempts.
   * @param reconnectionEnabled             {@code true} if reconnection is
   *                                        enabled.
   * @param connectionTimeout               the connection timeout for
   *                                        connecting the session, used to
   *                                        determine how long a check waits
   *                                        for a connection attempt.
   * @param licence                         the {@link LicenceQuery} to use.
   * @param configurationProvider           the {@link
   *                                        RemoteServerConfigurationProvider}
   *                                        to use to fetch remote server
   *                                        configuration.
   * @param topicSelectorParser             the {@link
   *                                        ServerTopicSelectorParser} to
   *                                        use to compile server topic
   *                                        selectors.
   */
  RemoteServerSecondaryInitiatorLink(
      RemoteServers.SecondaryInitiator secondaryInitiator,
      ExtendedSessionFactory factory,
      ScheduledExecutorService executor,
      int retryDelay,
      boolean reconnectionEnabled,
      int connectionTimeout,
      LicenceQuery licence,
      RemoteServerConfigurationProvider configurationProvider,
      ServerTopicSelectorParser topicSelectorParser) {

    super(
        secondaryInitiator,
        factory,
        licence,
        configurationProvider,
        topicSelectorParser);

    theUrl = secondaryInitiator.getUrl();
    theExecutor = executor;
    theRetryDelay = retryDelay;
    theReconnectionEnabled = reconnectionEnabled;
    // A check waits up to twice the session connection timeout, for example 10000 ms gives 20000
    // ms. The long literal makes the product a long, so a large int timeout cannot overflow.
    theConnectAttemptWait = 2L * connectionTimeout;
  }

  @Override
  String getPrimaryIdentity() {
    return theUrl;
  }

  @Override
  public synchronized CompletableFuture<RemoteServers.CheckRemoteServerResult> check(boolean retry) {
    // Without retry, no session is opened and the state is not changed.
    if (!retry) {
      // Simple case first, report the current state immediately
      return completeCheck();
    }
    final State state = getState();

    if (state == State.CONNECTED) {
      return CHECK_CONNECTED;
    }
    if (state == State.CLOSED) {
      // Link was removed while waiting for the lock
      return CHECK_INACTIVE;
    }
    // Wait for the attempt already in progress, bounded by theConnectAttemptWait, and then report
    // whatever state it left.
    if (state == State.CONNECTING) {
      return getConnectAttempt()
          .thenCompose(r -> completeCheck());
    }
    if (state == State.RETRYING) {
      return retryingCheck();
    }

    // At this point the link is either INACTIVE or FAILED.

    // If there are listeners, make another connection attempt.
    if (state == State.FAILED && hasListeners()) {
      // Go via CONNECTING rather than RETRYING as the check should attempt to connect immediately.
      setState(State.CONNECTING);

      // startConnection replaces theConnectAttempt, and it is read again under the same lock, so
      // connectSession completes the future just created. Any check already waiting on the
      // previous attempt keeps its own copy.
      final CompletableFuture<RemoteServerConfigurator.RemoteServerConfiguration> configuration = startConnection();
      return connectSession(configuration, theConnectAttempt, theExecutor)
          .thenCompose(r -> completeCheck());
    }

    // Otherwise only test whether the remote server can be reached, closing
    // the test session immediately.
    if (licenceCheck(theUrl)) {
      // The test session is opened on theExecutor rather than the caller's thread. A failure to
      // get the configuration, or an exception not handled in completeTestCheck, becomes a FAILED
      // result without changing the link's state.
      return getConfiguration()
          .thenComposeAsync(this::completeTestCheck, theExecutor)
          .exceptionally(ex -> new CheckRemoteServerResultImpl(
              RemoteServers.CheckRemoteServerResult.ConnectionState.FAILED,
              failureMessage(ex)));
    }

    // The licence does not permit the connection, return immediately
    return failedCheck();
  }

  @Override
  public List<RemoteServerRegistry.RemoteServerListenerRegistration> onRemoval() {
    synchronized (this) {
      // Cancelled under the lock so it cannot interleave with retry() clearing the field. A retry
      // that has already started still returns early unless the state is RETRYING.
      if (theScheduledRetry != null) {
        theScheduledRetry.cancel(true);
      }
    }
    // Called outside the lock.
    return super.onRemoval();
  }


  @Override
  void onListenerRegistered(RemoteServerListener listener) {
    final CompletableFuture<RemoteServerConfigurator.RemoteServerConfiguration> configuration;
    final CompletableFuture<Void> attempt;
    synchronized (this) {
      // Only the listener that finds the link INACTIVE starts a connection. A FAILED link is not
      // restarted by a new listener, only by check(true).
      if (!compareAndSetState(State.INACTIVE, State.CONNECTING)) {
        return;
      }
      configuration = startConnection();
      attempt = theConnectAttempt;
    }
    // Called outside the lock. With Runnable::run the blocking open runs on the thread that
    // completes the configuration, or on this thread if it is already complete.
    connectSession(configuration, attempt, Runnable::run);
  }

  /**
   * Start a new connection attempt.
   *
   * @return the future configuration, or {@code null} if the licence does not
   *         permit the connection
   */
  @GuardedBy("caller")
  private CompletableFuture<RemoteServerConfigurator.RemoteServerConfiguration> startConnection() {
    // The caller must hold the lock. Each attempt gets a fresh future, and getConnectAttempt
    // copies whichever one is current.
    theConnectAttempt = new CompletableFuture<>();
    return licenceCheck(theUrl) ? getConfiguration() : null;
  }

  /**
   * Perform a connection attempt for {@link #onListenerRegistered},
   * {@link #check} or {@link #retry}.
   *
   * @param authentication       a future that completes with the credentials
   *                             and session properties that are to be used
   *                             to open the session or {@code null} if no
   *                             connection attempt should be made.
   * @param connectAttempt       the future that completes when the
   *                             connection attempt finishes.
   * @param responseExecutor     the {@link Executor} used to complete the
   *                             steps after the configuration is available.
   * @return                     the {@code connectAttempt} future.
   */
  private CompletableFuture<Void> connectSession(
      CompletableFuture<RemoteServerConfigurator.RemoteServerConfiguration> authentication,
      CompletableFuture<Void> connectAttempt,
      Executor responseExecutor) {

    // A null configuration means the licence refused the connection. Completing the future
    // releases any check waiting on it.
    if (authentication == null) {
      // Not permitted to make a connection attempt, just complete the future
      connectAttempt.complete(null);
      return connectAttempt;
    }

    // exceptionally sees both a failed configuration future and any exception thrown by
    // completeConnection. whenComplete then always completes connectAttempt, so waiting checks are
    // never left hanging.
    authentication
        // then(): Open the session, report errors.
        .thenAcceptAsync(this::completeConnection, responseExecutor)
        // exceptionally(): report the error to the logs.
        .exceptionally(ex -> {
          synchronized (this) {
            setConnectionError("REMOTE_SERVER_CONNECTION_ERROR_SECONDARY_INITIATOR", theUrl, ex);
          }
          return null;
        })
        // whenComplete(): Complete the connection future, errors handled above.
        .whenComplete((r, ex) -> connectAttempt.complete(null));

    return connectAttempt;
  }

  /**
   * Finish a connection attempt started by {@link #connectSession}. Opens
   * the session using the given configuration.
   *
   * @param authenticated        the additional session properties and
   *                             credentials to use when opening the session.
   */
  private void completeConnection(RemoteServerConfigurator.RemoteServerConfiguration authenticated) {
    synchronized (this) {
      // Checked before opening, so no session is opened once the state has left CONNECTING.
      if (getState() != State.CONNECTING) {
        // The connection was cancelled before this method was called (i.e,
        // from onRemoval) so we can tidy up now.
        return;
      }
    }

    final Session session;
    try {
      // Opened without the lock, because opening blocks. ConnectionListener may call
      // onSessionClosed for this session before it is returned.
      session = connectionSessionFactory(authenticated).open(theUrl);
    }
    catch (SessionEstablishmentTransientException ex) {
      // Here we can group together transient errors so that we can retry the
      // connection.
      synchronized (this) {
        // At DEBUG the full exception is logged. Otherwise only the message is, at WARN.
        if (LOG.isDebugEnabled()) {
          LOG.debug("REMOTE_SERVER_CONNECTION_FAILED", getServerName(), theUrl, "", ex);
        }
        else if (LOG.isWarnEnabled()) {
          LOG.warn("REMOTE_SERVER_CONNECTION_FAILED", getServerName(), theUrl, ex.getLocalizedMessage());
        }
        setFailureMessage(ex);
        // Leads to RETRYING when theRetryDelay > 0, otherwise to FAILED.
        scheduleRetry(State.CONNECTING);
      }
      return;
    }
    // In this case there is probably some aspect that can't be corrected by
    // reconnecting/retrying. Log it as an error and save the error.
    catch (SessionEstablishmentException | IllegalStateException | AuthenticationException | IllegalArgumentException | UnsupportedOperationException ex) {
      synchronized (this) {
        // These failures are not retried: the link records the error.
        setConnectionError("REMOTE_SERVER_CONNECTION_ERROR_SECONDARY_INITIATOR", theUrl, ex);
      }
      return;
    }

    synchronized (this) {
      // Compared by identity against the session recorded by onSessionClosed. The field is cleared
      // in every case so that a stale reference cannot match a later session.
      final boolean closedWhileOpening = session == theSessionClosedWhileConnecting;
      theSessionClosedWhileConnecting = null;
      // For example, the link was removed during the open, so the new session is not kept.
      if (getState() != State.CONNECTING) {
        // The connection was cancelled while the session was being opened.
        session.close();
      }
      else if (closedWhileOpening) {
        // If the session was closed we need to schedule a retry, or move to
        // failed.
        scheduleRetry(State.CONNECTING);
      }
      else {
        // Resetting the flag lets the next outage log its retry message once.
        setConnected(session);
        thisHasLoggedRetryMessage = false;
      }
    }
  }

  private SessionFactory connectionSessionFactory(RemoteServerConfigurator.RemoteServerConfiguration authenticated) {

    // Only real connections get the listener and error handler. Test sessions from
    // testSessionFactory do not report closure to this link.
    SessionFactory factory = testSessionFactory(authenticated)
        .listener(new ConnectionListener())
        .errorHandler(getErrorHandler());

    // Enabled only when the reconnection timeout is positive; see
    // RemoteServerSecondaryLinkFactoryImpl.create.
    if (theReconnectionEnabled) {
      ReconnectionStrategy reconnectionStrategy = authenticated.getReconnectionStrategy();

      if (reconnectionStrategy == null) {
        // When the configuration gives no strategy, the link's retry delay is used.
        reconnectionStrategy = new FixedReconnectionStrategy(theExecutor, theRetryDelay);
      }

      factory = factory.reconnectionStrategy(reconnectionStrategy);

    }
    return factory;
  }

  private SessionFactory testSessionFactory(RemoteServerConfigurator.RemoteServerConfiguration authenticated) {
    SessionFactory factory = getSessionFactory()
        .credentials(authenticated.getCredentials());

    final Map<String, String> sessionProperties = authenticated.getSessionProperties();
    // An empty property map is not passed on to the factory.
    if (sessionProperties.isEmpty()) {
      return factory;
    }
    return factory.properties(sessionProperties);
  }

  @Override
  synchronized void onSessionClosed(Session session, Session.State newState) {
    // Only recorded while CONNECTING. completeConnection matches this session by identity to
    // detect a close it did not see.
    if (getState() == State.CONNECTING) {
      // The session was closed before completeConnection could record it
      theSessionClosedWhileConnecting = session;
    }
    super.onSessionClosed(session, newState);
  }


  /**
   * Complete a check by opening and immediately closing a test session.
   */
  private CompletableFuture<RemoteServers.CheckRemoteServerResult> completeTestCheck(
      RemoteServerConfigurator.RemoteServerConfiguration authenticated) {
    final State state;
    synchronized (this) {
      state = getState();
      // Same rule as in check(): test only when INACTIVE, or FAILED with no listeners. It is
      // re-checked because the state may have changed before the executor ran this.
      if (state != State.INACTIVE && (state != State.FAILED || hasListeners())) {
        // Well, we lost a race against something else trying to open a
        // connection and we can't attempt a check now. Ask again!
        return currentStateCheck();
      }
    }

    Session session;
    try {
      // Opened outside the lock and closed at once, so it never becomes the connected session.
      session = testSessionFactory(authenticated).open(theUrl);
      // Connection successful
      session.close();
      synchronized (this) {
        // A successful test turns FAILED back into INACTIVE and clears the message. If the state
        // changed meanwhile, it is left alone.
        if (state == State.FAILED && compareAndSetState(state, State.INACTIVE)) {
          // Reset the error message.
          clearFailureMessage();
        }
        return currentStateCheck();
      }
    }
    catch (SessionEstablishmentTransientException ex) {
      // Transient connection failure
      synchronized (this) {
        // A transient failure leaves the link INACTIVE but records the message, so failedCheck can
        // report it.
        if (!compareAndSetState(state, State.INACTIVE)) {
          return currentStateCheck();
        }
        // Record the failure message, no use in keeping the stacktrace
        setFailureMessage(ex);
        return failedCheck();
      }
    }
    catch (SessionEstablishmentException | IllegalArgumentException | IllegalStateException | AuthenticationException ex) {
      synchronized (this) {
        // A non-transient failure marks the link FAILED. Other unchecked exceptions reach the
        // exceptionally handler in check().
        if (!compareAndSetState(state, State.FAILED)) {
          return currentStateCheck();
        }
        setFailed(ex);
        return failedCheck();
      }
    }
  }

  @GuardedBy("this")
  private CompletableFuture<RemoteServers.CheckRemoteServerResult> currentStateCheck() {
    // While CONNECTING, wait for the attempt rather than report an interim state.
    if (getState() == State.CONNECTING) {
      return getConnectAttempt()
          .thenCompose(r -> completeCheck());
    }
    else {
      return completeCheck();
    }
  }

  /**
   * CONNECTING, INACTIVE and CLOSED are all reported as CHECK_INACTIVE.
   */
  private synchronized CompletableFuture<RemoteServers.CheckRemoteServerResult> completeCheck() {
    final State state = getState();
    if (state == State.CONNECTED) {
      return CHECK_CONNECTED;
    }
    if (state == State.FAILED) {
      return failedCheck();
    }
    if (state == State.RETRYING) {
      return retryingCheck();
    }
    return CHECK_INACTIVE;
  }

  /**
   * Update the state to ready a retry. The scheduled task may still be active
   * (it is only cancelled via {@link #onRemoval}).
   *
   * @param currentState         the expected state when entering this method,
   *                             either {@link State#CONNECTING} or {@link
   *                             State#CONNECTED}.
   */
  private synchronized void scheduleRetry(State currentState) {
    // A retry delay of zero or less disables retries, so the link fails instead. If the state is
    // no longer currentState, neither compareAndSetState changes it.
    if (theRetryDelay > 0 && compareAndSetState(currentState, State.RETRYING)) {
      // Logged once per outage. completeConnection resets the flag on success.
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
    // Listeners hear of the disconnection whether a retry was scheduled or the link failed.
    if (currentState == State.CONNECTED) {
      notifyDisconnection();
    }
  }

  /**
   * A copy of {@link #theConnectAttempt} that times out; for check if the
   * link is currently in {@link State#CONNECTING}.
   */
  @Override
  synchronized CompletableFuture<Void> getConnectAttempt() {
    // A copy, so that completing it on timeout does not complete the shared attempt seen by
    // connectSession and other checks. A timeout completes with null, like a finished attempt.
    final CompletableFuture<Void> attempt = theConnectAttempt.copy();
    if (!attempt.isDone()) {
      final ScheduledFuture<?> timeout = theExecutor.schedule(
          () -> attempt.complete(null),
          theConnectAttemptWait,
          TimeUnit.MILLISECONDS);
      // Cancel the timer once the attempt finishes, so no task is left behind.
      attempt.whenComplete((r, ex) -> timeout.cancel(false));
    }
    return attempt;
  }

  @Override
  @GuardedBy("caller")
  void onDisconnected() {
    // The caller holds the lock, as scheduleRetry requires.
    scheduleRetry(State.CONNECTED);
  }

  /**
   * Perform an outgoing connection attempt.
   */
  private void retry() {
    final CompletableFuture<RemoteServerConfigurator.RemoteServerConfiguration> configuration;
    final CompletableFuture<Void> attempt;
    synchronized (this) {
      // Cleared first, because this task no longer needs cancelling.
      theScheduledRetry = null;
      // Does nothing if the link was removed or its state changed after the retry was scheduled.
      if (!compareAndSetState(State.RETRYING, State.CONNECTING)) {
        return;
      }
      configuration = startConnection();
      attempt = theConnectAttempt;
    }
    connectSession(configuration, attempt, Runnable::run);
  }
}
