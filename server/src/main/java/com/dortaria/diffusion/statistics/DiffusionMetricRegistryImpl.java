/*
 * Keeps three structures under one lock on the metrics map: a map from entity name to options and
 * metrics, an index from entity class to that class's metric name set and entity names, and a
 * listener list. An add updates the index first, then replaces any earlier entry and notifies
 * listeners of the removal and the addition while still locked. A remove takes effect only when
 * the supplied metrics equal the registered ones. A new listener is replayed every current entry
 * before it joins the list.
 */
package com.dortaria.diffusion.statistics;

import com.dortaria.diffusion.collections.ImmutableSet;
import com.dortaria.diffusion.collections.ImmutableSortedSet;
import com.dortaria.diffusion.utils.listener.COWListListenerSupport;
import com.dortaria.diffusion.utils.listener.ListenerSupport;
import com.dortaria.diffusion.utils.tuple.Pair;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.function.Supplier;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ThreadSafe
public final class DiffusionMetricRegistryImpl implements DiffusionMetricRegistry {
    private static final Logger LOG = LoggerFactory.getLogger(DiffusionMetricRegistryImpl.class);
    /**
     * Returned for classes with no registered entities.
     */
    private static final Pair<SortedSet<String>, ImmutableSet<MeasuredEntityName>> EMPTY_PAIR =
        Pair.of(ImmutableSortedSet.empty(), ImmutableSet.empty());
    /**
     * Map from {@link MeasuredEntityName} to the {@link RegistrationOptions} and {@link LongMetric}s.
     */
    @GuardedBy("longMetrics")
    private final Map<MeasuredEntityName, Pair<RegistrationOptions, Map<String, LongMetric>>>
        longMetrics = new HashMap<>();
    /**
     * Index of metric names and measured entity names by class.
     */
    @GuardedBy("longMetrics")
    private final Map<String, Pair<SortedSet<String>, ImmutableSet<MeasuredEntityName>>>
        byEntityClass = new HashMap<>();
    /**
     * List of listeners for metric changes.
     */
    @GuardedBy("longMetrics")
    private final ListenerSupport<Listener> listeners = new COWListListenerSupport<>();

    @Override
    public void addLongMetrics(
        final MeasuredEntityName entity,
        final Map<String, LongMetric> metrics,
        final RegistrationOptions options) {
        LOG.trace("addLongMetrics({}, {}, {})", entity, metrics, options);
        synchronized (longMetrics) {
            // Indexing first means an incompatible name set throws IllegalArgumentException before
            // the map changes or any listener is called.
            addToEntityClassIndex(entity, ImmutableSortedSet.from(metrics.keySet()));
            final Pair<RegistrationOptions, Map<String, LongMetric>> removed =
                longMetrics.put(entity, Pair.of(options, metrics));
            // Re-adding an entity replaces its metrics. Listeners see the old map removed before
            // the new one is added.
            if (removed != null) {
                listeners.apply(Listener::onLongMetricsRemoved, entity, removed.getSecond());
            }
            listeners.apply(Listener::onLongMetricsAdded, entity, metrics, options);
        }
    }

    private void addToEntityClassIndex(
        final MeasuredEntityName entity,
        final SortedSet<String> metricNames) {
        byEntityClass.compute(entity.getEntityClass(), (k, e) -> {
            if (e == null) {
                return Pair.of(metricNames, ImmutableSortedSet.of(entity));
            }
            final SortedSet<String> existingMetricNames = e.getFirst();
            final ImmutableSet<MeasuredEntityName> names = e.getSecond();
            // Names are compatible if they equal the class's existing set, or if this entity is
            // the only one of its class, which lets that sole entity change the set. Example:
            // class "log" holds {count} with entity A. Re-adding A with {total} succeeds and the
            // set becomes {total}. Adding B with {count} then throws.
            if (existingMetricNames.equals(metricNames)
                || names.equals(ImmutableSortedSet.of(entity))) {
                return Pair.of(metricNames, names.with(entity));
            } else {
                throw new IllegalArgumentException(entity + "/" + metricNames + " is incompatible with "
                    + names + "/" + existingMetricNames);
            }
        });
    }

    @Override
    public void removeLongMetrics(final MeasuredEntityName entity, final Map<String, LongMetric> expected) {
        LOG.trace("removeLongMetrics({}, {})", entity, expected);
        synchronized (longMetrics) {
            final Pair<RegistrationOptions, Map<String, LongMetric>> existing = longMetrics.get(entity);
            // Comparing the metrics map means a caller holding metrics that have since been
            // replaced cannot remove the newer registration.
            if (existing != null && existing.getSecond().equals(expected)) {
                removeFromEntityClassIndex(entity);
                longMetrics.remove(entity);
                listeners.apply(Listener::onLongMetricsRemoved, entity, expected);
            }
        }
    }

    private void removeFromEntityClassIndex(final MeasuredEntityName entity) {
        // computeIfPresent ignores a missing class. The name set is kept while other entities of
        // the class remain.
        byEntityClass.computeIfPresent(entity.getEntityClass(), (k, existing) -> {
            final ImmutableSet<MeasuredEntityName> remaining = existing.getSecond().without(entity);
            if (remaining.isEmpty()) {
                return null; // wipe out the index of this class
            }

            return Pair.of(existing.getFirst(), remaining);
        });
    }

    @Override
    public void addListener(final Listener listener) {
        synchronized (longMetrics) {
            // Replaying and adding under the same lock means the listener misses no addition and
            // sees none twice.
            longMetrics.forEach((k, v) -> listener.onLongMetricsAdded(k, v.getSecond(), v.getFirst()));
            listeners.add(listener);
        }
    }

    @Override
    public void removeListener(final Listener listener) {
        synchronized (longMetrics) {
            listeners.remove(listener);
        }
    }

    @Override
    public Map<MeasuredEntityName, Pair<RegistrationOptions, Map<String, LongMetric>>> getRegisteredMetrics() {
        synchronized (longMetrics) {
            // A shallow copy: the pairs and metric maps inside are shared with the registry.
            return new HashMap<>(longMetrics);
        }
    }

    @Override
    public Pair<SortedSet<String>, Set<MeasuredEntityName>> getMeasuredEntityNamesByClass(
        String measuredEntityClass) {
        synchronized (longMetrics) {
            // The raw cast widens ImmutableSet to Set. The live index entry is returned, and this
            // class replaces index entries rather than modifying them.
            return (Pair) byEntityClass.getOrDefault(measuredEntityClass, EMPTY_PAIR);
        }
    }

    @Override
    public <T> T runWithLock(Supplier<T> function) {
        synchronized (longMetrics) {
            // Every method here locks the same monitor, so the function sees a consistent state.
            // Listener callbacks also run under this lock.
            return function.get();
        }
    }
}
