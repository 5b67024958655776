package com.dortaria.diffusion.statistics.metriccollectors;

import com.googlecode.cqengine.query.Query;
import com.dortaria.diffusion.client.features.control.Metrics;
import com.dortaria.diffusion.client.session.SessionId;
import com.dortaria.diffusion.clients.Client;
import com.dortaria.diffusion.clients.ClientCloseReason;
import com.dortaria.diffusion.clients.properties.ParseQueryException;
import com.dortaria.diffusion.clients.properties.SessionIndex;
import com.dortaria.diffusion.clients.properties.SessionProperties;
import com.dortaria.diffusion.clients.properties.notifiers.SessionEventNotifier;
import com.dortaria.diffusion.clients.properties.notifiers.SessionEventNotifiers;
import com.dortaria.diffusion.collections.ImmutableSortedSet;
import com.dortaria.diffusion.command.commands.routing.SessionDescription;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.management.ManagementService;
import com.dortaria.diffusion.server.security.authorisation.enforcement.AccessDeniedException;
import com.dortaria.diffusion.statistics.DiffusionMetricRegistry;
import com.dortaria.diffusion.statistics.metriccollectors.service.InvalidCollectorException;
import com.dortaria.diffusion.types.ErrorReportList;
import com.dortaria.diffusion.util.concurrent.ConcurrencyUtilities;
import com.dortaria.diffusion.utils.ConfigurationUtils;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;

/**
 * A cache of session filters, compiled queries, and associated metrics.
 * <P>
 * For each {@link SessionProperties} visited by the registered collectors, what metrics should be populated is
 * {@link #metricCollectors determined}.
 */
@ThreadSafe
public final class SessionMetricCollectorMatcherImpl implements SessionMetricCollectorMatcher {

  private static final Logger LOG = I18nLogger.getLogger(SessionMetricCollectorMatcherImpl.class);

  /**
   * Holds the set of reserved session metric collector names.
   */
  public static final String RESERVED_COLLECTORS_PROPERTY = "diffusion.reserved_session_metric_collectors";

  /**
   * The session event notifiers that the listener is registered with.
   */
  private final SessionEventNotifiers notifiers;

  /**
   * Used to compile session filter queries.
   */
  private final SessionIndex sessionIndex;

  /**
   * Stateful evaluator of metric collectors against sessions.
   */
  private final SessionMetricCollectors metricCollectors;

  /**
   * A listener for session notifications.
   */
  private final Listener listener = new Listener();

  /**
   * The global metrics, to which all metrics are combined.
   */
  private final SessionMetrics serverSessionMetrics;

  /**
   * The file store of metrics so that they survive restarts.
   */
  private final SessionMetricCollectorFileStore fileStore;

  /**
   * Set of reserved metric collectors
   */
  private final Set<String> reservedCollectors;

  /**
   * Only clients which are counted in {@link SessionMetrics#incrementOpenSessions counted} should be
   * {@link SessionMetrics#decrementOpenSessions decremented} again.
   */
  private final Set<SessionId> openCounted = ConcurrentHashMap.newKeySet();

  /**
   * Constructor.
   *
   * @param serverSessionMetrics the global metrics
   * @param notifiers the session notifiers
   * @param sessionIndex the index of session properties
   * @param metricRegistry the metric registry
   * @param management the management service
   * @param fileStore the file store of session metric collectors
   */
  public SessionMetricCollectorMatcherImpl(
      SessionMetrics serverSessionMetrics,
      SessionEventNotifiers notifiers,
      SessionIndex sessionIndex,
      DiffusionMetricRegistry metricRegistry,
      ManagementService management,
      SessionMetricCollectorFileStore fileStore) {
    // Reserved names come from a comma-separated system property, each trimmed, so "a, b" gives
    // the set {"a", "b"}.
    this(serverSessionMetrics,
        notifiers,
        sessionIndex,
        new SessionMetricCollectorsImpl(sessionIndex, serverSessionMetrics, metricRegistry, management),
        fileStore,
        ImmutableSortedSet.from(Stream.of(ConfigurationUtils.getSystemProperty(RESERVED_COLLECTORS_PROPERTY, "")
                .split(","))
          .map(String::trim)
          .collect(Collectors.toSet())));
  }

  /**
   * Constructor.
   *
   * @param serverSessionMetrics the global metrics
   * @param notifiers the session notifiers
   * @param sessionIndex the index of session properties
   * @param metricCollectors the metric collectors
   * @param fileStore the file store of session metric collectors
   * @param reservedCollectors the set of reserved collector names
   */
  SessionMetricCollectorMatcherImpl(
      SessionMetrics serverSessionMetrics,
      SessionEventNotifiers notifiers,
      SessionIndex sessionIndex,
      SessionMetricCollectors metricCollectors,
      SessionMetricCollectorFileStore fileStore,
      Set<String> reservedCollectors) {
    this.serverSessionMetrics = serverSessionMetrics;
    this.notifiers = notifiers;
    this.sessionIndex = sessionIndex;
    this.metricCollectors = metricCollectors;
    this.fileStore = fileStore;
    this.reservedCollectors = reservedCollectors;
  }

  @Override
  public void start() {
    // Collectors are restored before the listener is added, so sessions opened afterwards are
    // evaluated against them. Restored collectors are not added to the file store again. An
    // invalid collector is logged and skipped, and the rest are still restored.
    fileStore.restore(collector -> {
      try {
        rewireAffectedSessions(metricCollectors.put(collector, parse(collector).getResult()));
      }
      catch (InvalidCollectorException ex) {
        LOG.error("PERSISTENCE_FAILED_TO_RESTORE_SERIALISABLE_OBJECT", collector, ex);
      }
    });
    // Sessions that were opened before this call are never in openCounted, so later rewiring moves
    // no counts for them.
    notifiers.addNotifier(listener);
  }

  @Override
  public void stop() {
    notifiers.removeNotifier(listener);
  }

  @Override
  public CompletableFuture<ErrorReportList> put(SessionDescription session, Metrics.SessionMetricCollector collector) {
    // A reserved name throws here instead of returning a failed future, and this happens before
    // the filter is parsed.
    checkNotReserved(collector.getName());
    try {
      putLocal(collector, parse(collector).getResult());
      return CompletableFuture.completedFuture(ErrorReportList.SUCCESS);
    }
    catch (InvalidCollectorException ex) {
      // Parse errors complete the future normally with the error list. The cast relies on the
      // cause of this exception being the ParseQueryException.
      return CompletableFuture.completedFuture(((ParseQueryException) ex.getCause()).getErrorList());
    }
  }

  /**
   * Parse the session filter on a metric collector.
   * @param collector the collector where the {@link Metrics.SessionMetricCollector#getSessionFilter()} is parsed
   * @return a {@link ParseResult} containing either the query or the error list.
   */
  @Override
  public ParseResult<Query<SessionProperties>, ErrorReportList>
      parse(Metrics.SessionMetricCollector collector) {
    try {
      // The query is set on success; on failure only the error list and exception are set.
      return new ParseResult<>(sessionIndex.parseQuery(collector.getSessionFilter()), null, null);
    }
    catch (ParseQueryException ex) {
      return new ParseResult<>(null, ex.getErrorList(), ex);
    }
  }

  @Override
  public void putLocal(Metrics.SessionMetricCollector collector, Query<SessionProperties> query) {
    // In-memory metrics are rewired before the collector is persisted.
    rewireAffectedSessions(metricCollectors.put(collector, query));
    fileStore.add(collector);
  }

  @Override
  public CompletableFuture<Void> remove(SessionDescription session, String collectorName) {
    // Removing an unknown name still completes normally; no session is affected.
    checkNotReserved(collectorName);
    removeLocal(collectorName);
    return ConcurrencyUtilities.nullCompletedFuture();
  }

  @Override
  public void removeLocal(String name) {
    rewireAffectedSessions(metricCollectors.remove(name));
    fileStore.remove(name);
  }

  @Override
  public List<Metrics.SessionMetricCollector> getCollectors() {
    return metricCollectors.getCollectors();
  }

  @Override
  public boolean hasCollector(String name) {
    return metricCollectors.hasCollector(name);
  }

  /**
   * After changes to collectors, sessions may need removal and addition of their {@link SessionMetrics}.
   *
   * @param affectedSessions following changes to metric collectors, which sessions are affected
   */
  private void rewireAffectedSessions(Set<Client> affectedSessions) {
    affectedSessions.forEach(s -> rewireAffectedSession(s.getSessionProperties()));
  }

  /**
   * Check that the collector is not reserved.
   * @param name the name of the collector.
   */
  private void checkNotReserved(String name) {
    if (reservedCollectors.contains(name)) {
      throw
          new AccessDeniedException("The metric collector \"" + name + "\" is reserved for system use and cannot be modified.");
    }
  }

  /**
   * After changes to collectors or session properties, a session may need removal and addition of its
   * {@link SessionMetrics}. The open and connected counts are moved from the old metrics to the new ones.
   *
   * @param properties which sessions is affected
   */
  private void rewireAffectedSession(SessionProperties properties) {
    Client session = properties.getClient();
    SessionMetrics newMetrics;
    SessionMetrics oldMetrics;
    boolean connected;
    // Locking the session makes its metrics swap and the connected check atomic with respect to
    // other rewires of the same session.
    synchronized (session) {
      newMetrics = metricCollectors.metricsFor(properties);
      oldMetrics = session.setSessionMetrics(newMetrics);
      // Sessions not counted as open still get the new metrics, but they have no counts to move.
      if (!openCounted.contains(session.getSessionId())) {
        return;
      }
      connected = session.isConnected();
    }
    // A connected session contributes to both the open and connected counts, so both move. A
    // disconnected session contributes only to the open count.
    if (connected) {
      CompositeSessionMetrics.applyToDifference(
        oldMetrics,
          x -> {
            x.decrementOpenSessions();
            x.decrementConnectedSessions();
          },
        newMetrics,
          x -> {
            x.incrementOpenSessions();
            x.incrementConnectedSessions();
          });
    }
    else {
      CompositeSessionMetrics.applyToDifference(
        oldMetrics,
        SessionMetrics::decrementOpenSessions,
        newMetrics,
        SessionMetrics::incrementOpenSessions);
    }
  }

  /**
   * A notifications listener that keeps the metrics of each session up to date.
   */
  @ThreadSafe
  private final class Listener implements SessionEventNotifier {

    @Override
    public void onSessionOpen(SessionProperties properties) {
      Client client = properties.getClient();
      // add returns false for a session already counted, so a repeated open or a failover does not
      // count it twice.
      if (openCounted.add(client.getSessionId())) {
        SessionMetrics newMetrics = metricCollectors.metricsFor(properties);
        client.setSessionMetrics(newMetrics);
        newMetrics.incrementOpenSessions();
        newMetrics.incrementConnectedSessions();
      }
    }

    @Override
    public void onSessionFailover(Map<String, String> oldValues, SessionProperties properties) {
      // Failover counts the session as opened here, subject to the same duplicate guard.
      onSessionOpen(properties);
    }

    @Override
    public void onSessionReconnect(Map<String, String> oldValues, SessionProperties properties) {
      // Reconnect and disconnect change only the connected count, on whatever metrics the session
      // currently holds.
      properties.getClient().getSessionMetrics().incrementConnectedSessions();
    }

    @Override
    public void onSessionDisconnect(SessionProperties properties, boolean awaitingReconnection) {
      properties.getClient().getSessionMetrics().decrementConnectedSessions();
    }

    @Override
    public void onSessionClose(ClientCloseReason reason, SessionProperties properties) {
      Client client = properties.getClient();
      // Only the first close of a counted session decrements. The connected count is left alone
      // here because disconnect handles it. Resetting to the server metrics means later events for
      // this session reach only the global metrics.
      if (openCounted.remove(client.getSessionId())) {
        SessionMetrics previous = client.setSessionMetrics(serverSessionMetrics);
        previous.decrementOpenSessions();
      }
    }

    @Override
    public void onSessionUpdate(Map<String, String> previousValues, SessionProperties properties) {
      // Changed properties can change which collectors match, and so which metrics the session
      // uses.
      rewireAffectedSession(properties);
    }

  }

}
