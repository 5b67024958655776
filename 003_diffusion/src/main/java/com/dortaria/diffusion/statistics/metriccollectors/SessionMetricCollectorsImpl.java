/*
 * Tracks user-defined session metric collectors by name and gives each session the metrics it must
 * update. Each collector is wrapped in a CollectorRuntime that pairs it with its session query and
 * creates one SessionMetricsImpl per distinct combination of group-by property values, registering
 * it only on first use. Replacing or removing a collector unregisters all its metrics and returns
 * the clients matching the old or new query, so callers can recompute their metrics. metricsFor
 * combines the server-wide metrics with those of every collector whose query matches. All state,
 * including each runtime's maps, is guarded by this instance's monitor.
 */
package com.dortaria.diffusion.statistics.metriccollectors;

import static com.dortaria.diffusion.statistics.DiffusionMetricRegistry.RegistrationOptions.DEFAULT_REGISTRATION_OPTIONS;
import static com.dortaria.diffusion.statistics.DiffusionMetricRegistry.RegistrationOptions.DONT_EXPORT_TO_PROMETHEUS;

import com.googlecode.cqengine.query.Query;
import com.googlecode.cqengine.query.QueryFactory;
import com.googlecode.cqengine.query.option.QueryOptions;
import com.dortaria.diffusion.client.features.control.Metrics.MetricCollector;
import com.dortaria.diffusion.client.features.control.Metrics.SessionMetricCollector;
import com.dortaria.diffusion.clients.Client;
import com.dortaria.diffusion.clients.properties.SessionIndex;
import com.dortaria.diffusion.clients.properties.SessionProperties;
import com.dortaria.diffusion.management.ManagementService;
import com.dortaria.diffusion.statistics.DiffusionMetricRegistry;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.NotThreadSafe;
import net.jcip.annotations.ThreadSafe;

/**
 * Implements the {@link SessionMetricCollectors} types.
 *
 */
@ThreadSafe
final class SessionMetricCollectorsImpl implements SessionMetricCollectors {

    /**
     * One shared options object, passed to every query match made in metricsFor.
     */
    private static final QueryOptions QUERY_OPTIONS = new QueryOptions();

    /**
     * Combines two metrics objects in metricsFor, using CompositeSessionMetrics::compose to join
     * them.
     */
    private final WeakCompositeInternSet<SessionMetrics> internedMetrics =
        WeakCompositeInternSet.create(CompositeSessionMetrics::compose);
    private final SessionIndex sessionIndex;
    private final SessionMetrics serverSessionMetrics;
    /**
     * Used by CollectorRuntime to register and unregister group metrics, which it only does while
     * this instance's lock is held.
     */
    @GuardedBy("access guarded by this")
    private final DiffusionMetricRegistry metricRegistry;
    private final ManagementService management;
    /**
     * At most one runtime per collector name; the TreeMap keeps name order, which fixes the order
     * matching collectors are combined in metricsFor.
     */
    @GuardedBy("this")
    private final Map<String, CollectorRuntime> collectors = new TreeMap<>();

    /**
     * Constructor.
     *
     * @param sessionIndex the index of session objects
     * @param serverSessionMetrics the whole-server metrics
     * @param metricRegistry the metric registry on which to register metrics
     * @param managementService the management service on which to register m-beans
     */
    SessionMetricCollectorsImpl(
        SessionIndex sessionIndex,
        SessionMetrics serverSessionMetrics,
        DiffusionMetricRegistry metricRegistry,
        ManagementService managementService) {
        this.sessionIndex = sessionIndex;
        this.serverSessionMetrics = serverSessionMetrics;
        this.metricRegistry = metricRegistry;
        this.management = managementService;
    }

    @Override
    public Set<Client> put(SessionMetricCollector collector, Query<SessionProperties> query) {
        // Built before taking the lock; a new runtime registers nothing until metricsFor first
        // sees a matching session, so dropping it on the early return below has no side effects.
        final CollectorRuntime runtime = new CollectorRuntime(collector, query);
        final CollectorRuntime removed;
        synchronized (this) {
            String name = collector.getName();
            CollectorRuntime existing = collectors.get(name);
            // An equal collector under the same name changes nothing, so the existing metrics stay
            // registered and no clients are reported.
            if (existing != null && collector.equals(existing.getCollector())) {
                // nothing to do
                return Collections.emptySet();
            }
            // The replaced runtime's metrics are unregistered under the lock, so later calls to
            // metricsFor build fresh metrics from the new definition.
            removed = collectors.put(name, runtime);
            if (removed != null) {
                removed.unregisterAll();
            }
        }

        // Sessions matching either query have a changed set of metrics; for example, if the old
        // query matched session A and the new one matches B, both A and B are returned.
        Query<SessionProperties> affected;
        if (removed != null) {
            affected = QueryFactory.or(removed.getQuery(), query);
        }
        else {
            affected = query;
        }
        // The index is queried after the lock is released, so the lock is never held during this
        // query.
        return sessionIndex.evaluateClients(affected);
    }

    @Override
    public Set<Client> remove(String name) {
        CollectorRuntime removed;
        synchronized (this) {
            // An unknown name unregisters nothing and affects no clients.
            if (collectors.get(name) == null) {
                return Collections.emptySet();
            }
            removed = collectors.remove(name);
            removed.unregisterAll();
        }

        // Clients that matched the removed collector lose its metrics and are returned so they can
        // be recomputed.
        return sessionIndex.evaluateClients(removed.getQuery());
    }

    @Override
    public synchronized List<SessionMetricCollector> getCollectors() {
        // Returns a new list sorted by name, so callers do not see later changes to the map.
        return collectors
            .values()
            .stream()
            .map(CollectorRuntime::getCollector)
            .sorted(Comparator.comparing(MetricCollector::getName))
            .collect(Collectors.toList());
    }

    @Override
    public synchronized SessionMetrics metricsFor(SessionProperties session) {
        // Starts from the server-wide metrics and, for each collector whose query matches the
        // session (in name order), adds that collector's group metrics; with collectors a and b
        // matching, the result is internComposite(internComposite(server, a), b). If none match,
        // serverSessionMetrics itself is returned.
        return collectors
            .values()
            .stream()
            .filter(c -> c.getQuery().matches(session, QUERY_OPTIONS))
            .map(c -> c.metricsFor(session))
            .reduce(
                serverSessionMetrics,
                internedMetrics::internComposite);
    }

    @Override
    public synchronized boolean hasCollector(String name) {
        return collectors.containsKey(name);
    }

    /**
     * Has no locking of its own; every call arrives with the outer instance's monitor held, either
     * from the synchronized methods above or from unregister below.
     */
    @NotThreadSafe
    private final class CollectorRuntime {

        private final SessionMetricCollector collector;

        private final Query<SessionProperties> query;

        /**
         * Keyed by the session's values for the collector's group-by properties, in the order
         * getGroupByProperties returns them.
         */
        @GuardedBy("SessionMetricCollectorsImpl lock")
        private final Map<List<String>, SessionMetricsImpl> metrics = new HashMap<>();

        /**
         * Shared by all sessions whose group arrives after maximumGroups groups already exist;
         * created on first need.
         */
        @GuardedBy("SessionMetricCollectorsImpl lock")
        private SessionMetricsImpl overflow = null;

        CollectorRuntime(SessionMetricCollector collector, Query<SessionProperties> query) {
            this.collector = collector;
            this.query = query;
        }

        SessionMetricCollector getCollector() {
            return collector;
        }

        Query<SessionProperties> getQuery() {
            return query;
        }

        SessionMetrics metricsFor(SessionProperties session) {
            // When the group limit is reached the mapping function returns null, so
            // computeIfAbsent stores nothing and the session falls to overflow. For example, with
            // maximumGroups 2 and groups [x] and [y] present, a session in group [z] gets
            // overflow; once unregister frees an entry, a new group can get its own metrics again.
            SessionMetricsImpl result = metrics.computeIfAbsent(
                collector
                    .getGroupByProperties()
                    .stream()
                    .map(session::getProperty)
                    .collect(Collectors.toList()),
                groupByValues -> metrics.size() >= collector.maximumGroups()
                    ? null : createMetrics(groupByValues));

            if (result == null) {
                if (overflow == null) {
                    overflow = createMetrics(overflowGroupByValues());
                }
                return overflow;
            }
            return result;
        }

        /**
         * One "..." per group-by property, e.g. ["...", "..."] for two properties; the same list
         * is used to register and to unregister overflow, so both name the same metrics.
         */
        private List<String> overflowGroupByValues() {
            return IntStream
                .range(0, collector.getGroupByProperties().size())
                .mapToObj(x -> "...")
                .collect(Collectors.toList());
        }

        /**
         * When the collector removes metrics with no matches, this::unregister is passed as the
         * callback for the open-session count falling to zero; otherwise no callback is set.
         */
        private SessionMetricsImpl createMetrics(List<String> groupByValues) {
            String name = collector.getName();
            SessionMetricsImpl result;
            if (collector.removesMetricsWithNoMatches()) {
                result = new SessionMetricsImpl(name, this::unregister);
            }
            else {
                result = new SessionMetricsImpl(name);
            }
            result.registerMetricCollector(
                metricRegistry,
                management,
                collector.exportsToPrometheus()
                    ? DEFAULT_REGISTRATION_OPTIONS
                    : DONT_EXPORT_TO_PROMETHEUS,
                collector.getGroupByProperties(),
                groupByValues);
            return result;
        }

        /**
         * Called by put and remove under the outer lock; each group is unregistered with its map
         * key as the group-by values, then the map is cleared and overflow reset, so a reused
         * runtime would start empty.
         */
        void unregisterAll() {
            List<String> groupBy = getCollector().getGroupByProperties();
            metrics.forEach(
                (k, s) -> s.unregisterMetricCollector(
                    metricRegistry,
                    management,
                    groupBy,
                    k));
            metrics.clear();
            if (overflow != null) {
                overflow.unregisterMetricCollector(
                    metricRegistry,
                    management,
                    groupBy,
                    overflowGroupByValues());
                overflow = null;
            }
        }

        /**
         * Runs as the zero-sessions callback from SessionMetricsImpl.decrementOpenSessions,
         * outside metricsFor, so it takes the outer lock itself. Metrics no longer in the map,
         * such as overflow or metrics of a runtime already cleared by unregisterAll, are left
         * untouched.
         */
        private void unregister(SessionMetricsImpl metricsToUnregister) {
            synchronized (SessionMetricCollectorsImpl.this) {
                removeByValue(metricsToUnregister).ifPresent(
                    values -> metricsToUnregister.unregisterMetricCollector(
                        metricRegistry,
                        management,
                        getCollector().getGroupByProperties(),
                        values));
            }
        }

        /**
         * The map is keyed by group values, not metrics, so this scans entries and matches by
         * identity, removing the first hit and returning its key for use as the group-by values
         * when unregistering.
         */
        private Optional<List<String>> removeByValue(SessionMetricsImpl v) {
            Iterator<Map.Entry<List<String>, SessionMetricsImpl>> i = metrics.entrySet().iterator();
            while (i.hasNext()) {
                Map.Entry<List<String>, SessionMetricsImpl> e = i.next();
                if (e.getValue() == v) {
                    i.remove();
                    return Optional.of(e.getKey());
                }
            }
            return Optional.empty();
        }
    }
}
