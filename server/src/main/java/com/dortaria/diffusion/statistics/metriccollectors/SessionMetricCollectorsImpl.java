package com.dortaria.diffusion.statistics.metriccollectors;

import com.googlecode.cqengine.query.Query;
import com.googlecode.cqengine.query.QueryFactory;
import com.googlecode.cqengine.query.option.QueryOptions;
import com.dortaria.diffusion.client.features.control.Metrics;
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
 * A cache of SessionFilter and associated metrics. When a client's properties are used as input, the metrics for each
 * relevant {@link Metrics.SessionMetricCollector} are combined.
 * <P>
 * Each collector is associated with a unique set of metrics that are {@link SessionMetricsImpl#registerMetricCollector
 * registered} in the {@link DiffusionMetricRegistry}. Collectors should always be {@link #remove removed} when done
 * so that they are released. Otherwise a reference to them may be retained indefinitely.
 */
@ThreadSafe
final class SessionMetricCollectorsImpl implements SessionMetricCollectors {

  /**
   * Default options, shared by every match evaluation.
   */
  private static final QueryOptions QUERY_OPTIONS = new QueryOptions();

  /**
   * Whenever metrics for a client are evaluated, they should be combined. Combinations are interned so that equal
   * combinations share a single instance.
   */
  private final WeakCompositeInternSet<SessionMetrics> internedMetrics =
      WeakCompositeInternSet.create(CompositeSessionMetrics::compose);

  private final SessionIndex sessionIndex;

  /**
   * Metrics for all sessions.
   */
  private final SessionMetrics serverSessionMetrics;

  /**
   * The registry in which the metrics of collectors are registered.
   */
  @GuardedBy("this")
  private final DiffusionMetricRegistry metricRegistry;

  private final ManagementService management;

  /**
   * The registered collectors, by name.
   */
  @GuardedBy("this")
  private final Map<String, CollectorRuntime> collectors = new TreeMap<>();

  /**
   * Constructor.
   *
   * @param sessionIndex the index of sessions properties
   * @param serverSessionMetrics metrics for all sessions
   * @param metricRegistry the metric registry
   * @param management the management service
   */
  SessionMetricCollectorsImpl(
      SessionIndex sessionIndex,
      SessionMetrics serverSessionMetrics,
      DiffusionMetricRegistry metricRegistry,
      ManagementService management) {
    this.sessionIndex = sessionIndex;
    this.serverSessionMetrics = serverSessionMetrics;
    this.metricRegistry = metricRegistry;
    this.management = management;
  }

  /**
   * Registers a collector. If an equal collector is already registered under the same name, nothing changes.
   *
   * @param collector the by value object to register as the collector
   * @param query the query to use with the given collector
   * @return sessions potentially affected
   */
  @Override
  public Set<Client> put(Metrics.SessionMetricCollector collector, Query<SessionProperties> query) {
    // The runtime is built outside the lock; it registers nothing until metricsFor is called.
    CollectorRuntime runtime = new CollectorRuntime(collector, query);
    CollectorRuntime removed;
    synchronized (this) {
      String name = collector.getName();
      CollectorRuntime existing = collectors.get(name);
      // Re-putting an equal collector keeps its registered metrics and their values.
      if (existing != null && collector.equals(existing.getCollector())) {
        return Collections.emptySet();
      }
      removed = collectors.put(name, runtime);
      if (removed != null) {
        // The replaced collector's metrics are unregistered. Sessions still holding them are
        // returned to the caller for rewiring.
        removed.unregisterAll();
      }
    }
    Query<SessionProperties> affected;
    if (removed != null) {
      // Sessions matching either filter are affected. Sessions matching only the old filter must
      // drop its metrics, and sessions matching only the new filter must gain them.
      affected = QueryFactory.or(removed.getQuery(), query);
    }
    else {
      affected = query;
    }
    // Sessions are evaluated outside the lock.
    return sessionIndex.evaluateClients(affected);
  }

  @Override
  public Set<Client> remove(String name) {
    CollectorRuntime removed;
    synchronized (this) {
      // Unknown names affect no session.
      if (collectors.get(name) == null) {
        return Collections.emptySet();
      }
      removed = collectors.remove(name);
      removed.unregisterAll();
    }
    // Sessions that matched the removed filter must drop its metrics.
    return sessionIndex.evaluateClients(removed.getQuery());
  }

  @Override
  public synchronized List<Metrics.SessionMetricCollector> getCollectors() {
    return collectors
      .values()
      .stream()
      .map(SessionMetricCollectorsImpl.CollectorRuntime::getCollector)
      .sorted(Comparator.comparing(Metrics.MetricCollector::getName))
      .collect(Collectors.toList());
  }

  @Override
  public synchronized SessionMetrics metricsFor(SessionProperties session) {
    // Matching collectors are composed onto the server metrics in name order, so for example
    // matches a then b give compose(compose(server, a), b). Interning makes sessions with the same
    // groups share one composite.
    return collectors
      .values()
      .stream()
      .filter(c -> c.getQuery().matches(session, QUERY_OPTIONS))
      .map(c -> c.metricsFor(session))
      .reduce(serverSessionMetrics, internedMetrics::internComposite);
  }

  @Override
  public synchronized boolean hasCollector(String name) {
    return collectors.containsKey(name);
  }

  /**
   * Tracks metrics for groupings of properties.
   */
  @NotThreadSafe
  private final class CollectorRuntime {
    private final Metrics.SessionMetricCollector collector;
    private final Query<SessionProperties> query;
    @GuardedBy("SessionMetricCollectorsImpl.this")
    private final Map<List<String>, SessionMetricsImpl> metrics = new HashMap<>();
    @GuardedBy("SessionMetricCollectorsImpl.this")
    private SessionMetricsImpl overflow = null;

    CollectorRuntime(Metrics.SessionMetricCollector collector, Query<SessionProperties> query) {
      this.collector = collector;
      this.query = query;
    }

    /**
     * Get the collector with which the runtime was constructed.
     * @return the collector
     */
    Metrics.SessionMetricCollector getCollector() {
      return collector;
    }

    /**
     * Sessions that matched this query may hold this runtime's metrics.
     */
    Query<SessionProperties> getQuery() {
      return query;
    }

    /**
     * Get the metrics for the group of the matched properties, or the overflow metrics if there are too many groups.
     *
     * @param session the properties to search
     * @return the metrics
     */
    SessionMetrics metricsFor(SessionProperties session) {
      // The group key is the session's values for the group-by properties, in their order. For
      // example, grouping by [country, language] gives ["UK", "en"].
      SessionMetricsImpl result = metrics.computeIfAbsent(
          collector
            .getGroupByProperties()
            .stream()
            .map(session::getProperty)
            .collect(Collectors.toList()),
          groupByValues -> {
            // Returning null stores no mapping. Once the map holds maximumGroups entries, every
            // new combination goes to the shared overflow metrics. With a maximum of 2, a third
            // distinct combination goes to overflow. Overflow is not in the map, so it does not
            // count towards the limit.
            if (metrics.size() >= collector.maximumGroups()) {
              return null; // forwards to the overflow metric
            }
            return createMetrics(groupByValues);
          });
      if (result == null) {
        if (overflow == null) {
          // Overflow metrics are created at most once per runtime, keyed by "..." for each
          // group-by property; two properties give ["...", "..."].
          overflow = createMetrics(overflowGroupByValues());
        }
        return overflow;
      }
      return result;
    }

    private List<String> overflowGroupByValues() {
      return IntStream
        .range(0, collector.getGroupByProperties().size())
        .mapToObj(x -> "...")
        .collect(Collectors.toList());
    }

    private SessionMetricsImpl createMetrics(List<String> groupByValues) {
      String name = collector.getName();
      SessionMetricsImpl result;
      // With this option, the metrics get an unregister callback so that groups with no matches
      // can be dropped.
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
          ? DiffusionMetricRegistry.RegistrationOptions.DEFAULT_REGISTRATION_OPTIONS
          : DiffusionMetricRegistry.RegistrationOptions.DONT_EXPORT_TO_PROMETHEUS,
          collector.getGroupByProperties(),
          groupByValues);
      return result;
    }

    /**
     * Remove and shutdown any metric collectors in the local state.
     *
     * This is to prevent leaking and retaining of these resources.
     */
    void unregisterAll() {
      List<String> groupBy = getCollector().getGroupByProperties();
      // Clearing after unregistering means a later metricsFor registers fresh metrics instead of
      // reusing unregistered ones.
      metrics.forEach((k, s) -> s.unregisterMetricCollector(metricRegistry, management, groupBy, k));
      metrics.clear();
      if (overflow != null) {
        overflow.unregisterMetricCollector(metricRegistry, management, groupBy, overflowGroupByValues());
        overflow = null;
      }
    }

    /**
     * Remove and shutdown an empty metric and it's collector.
     * <P>
     * This may contend with {@link #metricsFor} but it should resolve itself in time. In the worst case the metrics
     * would be added and then removed causing a flickering of the metrics.
     * @param metricsToUnregister the empty metrics to unregister
     */
    private void unregister(SessionMetricsImpl metricsToUnregister) {
      // The callback may run without the outer lock held, and this class depends on that monitor
      // for its state.
      synchronized (SessionMetricCollectorsImpl.this) {
        removeByValue(metricsToUnregister).ifPresent(
          values ->
            metricsToUnregister.unregisterMetricCollector(
              metricRegistry,
              management,
              getCollector().getGroupByProperties(),
              values));
      }
    }


    private Optional<List<String>> removeByValue(SessionMetricsImpl v) {
      Iterator<Map.Entry<List<String>, SessionMetricsImpl>> i = metrics.entrySet().iterator();
      while (i.hasNext()) {
        Map.Entry<List<String>, SessionMetricsImpl> e = i.next();
        // The value is found by identity. If metricsToUnregister is already gone, for example
        // after unregisterAll or because it is the overflow metrics, nothing is unregistered.
        if (e.getValue() == v) {
          i.remove();
          return Optional.of(e.getKey());
        }
      }
      return Optional.empty();
    }

  }

}
