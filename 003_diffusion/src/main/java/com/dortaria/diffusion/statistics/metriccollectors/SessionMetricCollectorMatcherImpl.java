/*
 * Keeps each session's SessionMetrics in step with the current session metric collectors, and
 * keeps open and connected counts right as collectors and sessions change. Adding or removing a
 * collector goes through metricCollectors, which returns the sessions that may be affected. Each
 * of those sessions is rewired: it gets the metrics chosen by metricsFor, and its counts move from
 * the old metrics to the new. The change is then written to fileStore. start restores persisted
 * collectors and then registers the Listener, which adjusts counts as sessions open, reconnect,
 * disconnect, close or change properties; stop unregisters it. Collector names listed in a system
 * property are reserved, so put and remove reject them, but putLocal and removeLocal do not check.
 */
package com.dortaria.diffusion.statistics.metriccollectors;

import com.googlecode.cqengine.query.Query;
import com.dortaria.diffusion.client.features.control.Metrics;
import com.dortaria.diffusion.client.types.ErrorReport;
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
import com.dortaria.diffusion.utils.ConfigurationUtils;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Stream;

import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;

/**
 * Implementation of {@link SessionMetricCollectorMatcher}.
 *
 */
@ThreadSafe
public final class SessionMetricCollectorMatcherImpl implements SessionMetricCollectorMatcher {

    private static final Logger LOG = I18nLogger.getLogger(SessionMetricCollectorMatcherImpl.class);

    /**
     * System property for reserved collectors.
     */
    public static final String RESERVED_COLLECTORS_PROPERTY = "diffusion.reserved_session_metric_collectors";

    private final SessionEventNotifiers notifiers;
    private final SessionIndex sessionIndex;
    private final SessionMetricCollectors metricCollectors;
    /**
     * Only one Listener instance exists, so stop removes the same object that start registered.
     */
    private final Listener listener = new Listener();
    /**
     * Metrics given back to a session when it closes.
     */
    private final SessionMetrics serverSessionMetrics;
    private final SessionMetricCollectorFileStore fileStore;
    /**
     * Names for which put and remove throw AccessDeniedException.
     */
    private final Set<String> reservedCollectors;

    /**
     * Create the implementation of {@link SessionMetricCollectorMatcher}.
     *
     * @param serverSessionMetrics server {@link SessionMetrics}.
     * @param notifiers an event notifier to receive session changes
     * @param sessionIndex used to parse filters
     * @param metricRegistry metric registry to add metrics to
     * @param management management service
     * @param fileStore used to persist collectors
     */
    public SessionMetricCollectorMatcherImpl(
        SessionMetrics serverSessionMetrics,
        SessionEventNotifiers notifiers,
        SessionIndex sessionIndex,
        DiffusionMetricRegistry metricRegistry,
        ManagementService management,
        SessionMetricCollectorFileStore fileStore) {
        // The reserved set comes from the system property, split on commas with each name trimmed;
        // for example, "a, b" gives the names a and b.
        this(
            serverSessionMetrics,
            notifiers,
            sessionIndex,
            new SessionMetricCollectorsImpl(
                sessionIndex,
                serverSessionMetrics,
                metricRegistry,
                management),
            fileStore,
            ImmutableSortedSet.of(Stream.of(ConfigurationUtils.getSystemProperty(RESERVED_COLLECTORS_PROPERTY, "")
                                                  .split(","))
                                        .map(String::trim)
                                        .toArray(String[]::new)));
    }

    /**
     * Constructor.
     *
     * @param serverSessionMetrics metrics for connections with no collector
     * @param notifiers an event notifier to receive session changes
     * @param sessionIndex used to parse filters
     * @param metricCollectors metric collectors
     * @param fileStore used to persist collectors
     * @param reservedCollectors names of reserved collectors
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
        // restore collectors and register listener
        fileStore.restore(s -> {
            // Each restored collector is parsed and handed straight to metricCollectors, not to
            // putLocal, so it is not written back to fileStore. Sessions it matches are rewired.
            try {
                rewireAffectedSessions(metricCollectors.put(
                    s,
                    parse(s).getResult()));
            } catch (InvalidCollectorException ex) {
                // A collector that fails to restore is logged and skipped, and restoring the rest
                // continues.
                LOG.error("PERSISTENCE_FAILED_TO_RESTORE_SERIALISABLE_OBJECT", s, ex);
            }
        });
        // The listener is registered only after all persisted collectors have been restored.
        notifiers.addNotifier(listener);
    }

    @Override
    public void stop() {
        notifiers.removeNotifier(listener);
    }

    @Override
    public CompletableFuture<ErrorReportList> put(SessionDescription session, Metrics.SessionMetricCollector collector) {
        // The reserved check runs before parsing and throws AccessDeniedException, so it does not
        // return a failed future.
        checkNotReserved(collector.getName());
        try {
            putLocal(
                collector,
                parse(collector).getResult());
            return CompletableFuture.completedFuture(ErrorReportList.SUCCESS);
        } catch (InvalidCollectorException ex) {
            // A bad filter is reported as a completed future holding the parser's errors, not as
            // an exception. The cast assumes the cause is the ParseQueryException stored by parse.
            List<ErrorReport> errors = ((ParseQueryException) ex.getCause()).getErrors();
            return CompletableFuture.completedFuture(new ErrorReportList(errors));
        }
    }

    @Override
    public ParseResult<Query<SessionProperties>, ErrorReportList> parse(Metrics.SessionMetricCollector collector) {
        try {
            // On success the result has the query and no error or exception. On failure it has no
            // query, but carries the error list and the exception.
            return new ParseResult<>(sessionIndex.parseQuery(collector.getSessionFilter()), null, null);
        } catch (ParseQueryException e) {
            return new ParseResult<>(null, new ErrorReportList(e.getErrors()), e);
        }
    }

    @Override
    public void putLocal(Metrics.SessionMetricCollector collector, Query<SessionProperties> query) {
        // metricCollectors.put returns the sessions that may be affected. They are rewired before
        // the collector is persisted.
        rewireAffectedSessions(metricCollectors.put(collector, query));
        fileStore.add(collector);
    }

    @Override
    public CompletableFuture<Void> remove(SessionDescription session, String collectorName) {
        checkNotReserved(collectorName);
        // Unlike put, removal has no parse step, so the future always completes with null once the
        // reserved check passes.
        removeLocal(collectorName);
        return CompletableFuture.completedFuture(null);
    }

    @Override
    public void removeLocal(String name) {
        // Sessions that matched the removed collector are rewired, so they stop counting toward
        // it.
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
     * Rewire affected sessions.
     *
     * @param affectedSessions set of potentially affected sessions
     */
    private void rewireAffectedSessions(Set<Client> affectedSessions) {
        affectedSessions.forEach(s -> rewireAffectedSession(s.getSessionProperties()));
    }

    /**
     * Checks if the specified collector can be created, updated or deleted.
     * @param name session metric collector name
     * @throws AccessDeniedException if collector is reserved
     */
    private void checkNotReserved(String name) {
        if (reservedCollectors.contains(name)) {
            throw new AccessDeniedException("The metric collector \"" + name + "\" is reserved for system use and cannot be modified.");
        }
    }

    /**
     * Rewires metrics for a session according to the current set of collectors.
     * If the session is connected, updates the connection counters.
     *
     * @param properties the properties of the client to rewire
     */
    private void rewireAffectedSession(SessionProperties properties) {
        Client session = properties.getClient();
        SessionMetrics oldMetrics;
        SessionMetrics newMetrics;
        boolean connected;

        // Locking the client makes choosing the metrics, swapping them in and reading the
        // connected state one step. The counter updates run outside the lock.
        synchronized (session) {
            newMetrics = metricCollectors.metricsFor(properties);
            oldMetrics = session.setSessionMetrics(newMetrics);
            connected = session.isConnected();
        }
        // For a connected session, each collector it leaves loses one open and one connected
        // count, and each it joins gains both. For example, old {A,B} and new {B,C} decrement A,
        // increment C and leave B alone.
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
        } else {
            // A session that is not connected is counted only as open, so only the open count
            // moves between collectors.
            CompositeSessionMetrics.applyToDifference(
                oldMetrics,
                SessionMetrics::decrementOpenSessions,
                newMetrics,
                SessionMetrics::incrementOpenSessions);
        }
    }

    /**
     * Listen for notifications of changes to sessions and updates counters accordingly.
     *
     */
    @ThreadSafe
    private final class Listener implements SessionEventNotifier {

        @Override
        public void onSessionOpen(SessionProperties properties) {
            // A newly opened session is counted as both open and connected in every collector its
            // metrics cover.
            SessionMetrics newMetrics = metricCollectors.metricsFor(properties);
            properties.getClient().setSessionMetrics(newMetrics);
            newMetrics.incrementOpenSessions();
            newMetrics.incrementConnectedSessions();
        }

        @Override
        public void onSessionFailover(Map<String, String> oldValues, SessionProperties properties) {
            // Failover is treated as a fresh open: metrics are chosen again and both counts are
            // incremented.
            onSessionOpen(properties);
        }

        @Override
        public void onSessionReconnect(Map<String, String> oldValues, SessionProperties properties) {
            // Reconnect changes only the connected count, on the metrics the session already
            // holds.
            properties.getClient().getSessionMetrics().incrementConnectedSessions();
        }

        @Override
        public void onSessionDisconnect(SessionProperties properties, boolean awaitingReconnection) {
            properties.getClient().getSessionMetrics().decrementConnectedSessions();
        }

        @Override
        public void onSessionClose(ClientCloseReason reason, SessionProperties properties) {
            // Closing puts back the server metrics and takes one open count from the metrics the
            // session held. The connected count is not changed here.
            SessionMetrics previous = properties.getClient().setSessionMetrics(serverSessionMetrics);
            previous.decrementOpenSessions();
        }

        @Override
        public void onSessionUpdate(Map<String, String> oldValues, SessionProperties properties) {
            // A property change can alter which collector filters match, so the session is
            // rewired.
            rewireAffectedSession(properties);
        }
    }
}
