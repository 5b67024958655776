/*
 * Builds and caches, per measured entity class, a supplier of that class's metrics arranged as a
 * table. getAllMetrics finds or creates the supplier under the suppliers monitor, inside the
 * registry's runWithLock, and calls it. The listener methods drop the cached supplier for a class
 * whenever one of its entities gains or loses metrics, so the next call rebuilds from the
 * registry. Entities are grouped by dimension labels, then keyed by dimension values, with one
 * value per metric name in a shared column order.
 */
package com.dortaria.diffusion.statistics.metrics.service;

import com.dortaria.diffusion.statistics.DiffusionMetricRegistry;
import com.dortaria.diffusion.statistics.LongMetric;
import com.dortaria.diffusion.statistics.LongValuesMap;
import com.dortaria.diffusion.statistics.MeasuredEntityClassMetrics;
import com.dortaria.diffusion.statistics.MeasuredEntityName;
import com.dortaria.diffusion.utils.tuple.Pair;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collector;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

/**
 * This class listens for new metrics being registered and provides suppliers of {@link MeasuredEntityClassMetrics} for
 * the measured entity classes.
 * <p>
 * Listens for metrics being added or removed, and invalidates the supplier for the affected measured entity class.
 */
@ThreadSafe
public class MeasuredEntityClassMetricsCollator implements DiffusionMetricRegistry.Listener {

    private final DiffusionMetricRegistry metricRegistry;
    @GuardedBy("suppliers")
    private final Map<String, Supplier<MeasuredEntityClassMetrics>> suppliers = new HashMap<>();

    /**
     * Constructor.
     *
     * @param metricRegistry for obtaining the metrics
     */
    public MeasuredEntityClassMetricsCollator(DiffusionMetricRegistry metricRegistry) {
        this.metricRegistry = metricRegistry;
    }

    @Override
    public void onLongMetricsAdded(
        MeasuredEntityName name,
        Map<String, LongMetric> metrics,
        DiffusionMetricRegistry.RegistrationOptions registrationOptions) {
        synchronized (suppliers) {
            // Only the affected class is invalidated; suppliers for other classes keep their
            // cached structure.
            suppliers.remove(name.getEntityClass());
        }
    }

    @Override
    public void onLongMetricsRemoved(MeasuredEntityName name, Map<String, LongMetric> metrics) {
        synchronized (suppliers) {
            suppliers.remove(name.getEntityClass());
        }
    }

    /**
     * Get all the metrics for a measured entity class.
     *
     * @param measuredEntityClassName the measured entity class name
     * @return the metrics
     */
    public MeasuredEntityClassMetrics getAllMetrics(String measuredEntityClassName) {
        return metricRegistry.runWithLock(() -> {
            final MeasuredEntityClassMetrics metrics;
            synchronized (suppliers) {
                // Creating the supplier inside the synchronized block means a listener removal for
                // the same class cannot interleave with building it.
                metrics = suppliers.computeIfAbsent(measuredEntityClassName, this::createResponder).get();
            }
            return (metrics);
        });
    }

    private Supplier<MeasuredEntityClassMetrics> createResponder(String measuredEntityClassName) {
        final Pair<SortedSet<String>, Set<MeasuredEntityName>>
            metricNamesAndMeasuredEntityNames =
            metricRegistry.getMeasuredEntityNamesByClass(measuredEntityClassName);
        final Map<MeasuredEntityName, Pair<DiffusionMetricRegistry.RegistrationOptions, Map<String, LongMetric>>>
            metrics = metricRegistry.getRegisteredMetrics();

        // Column order for every row; it is copied from a SortedSet, so names keep that set's
        // order.
        final List<String> metricNames = new ArrayList<>(metricNamesAndMeasuredEntityNames.getFirst());

        final Map<List<String>, Map<List<String>, List<LongMetric>>> collect =
            metricNamesAndMeasuredEntityNames
                .getSecond()
                .stream()
                .flatMap(n -> join(n, metrics))
                .map(p -> metricsToList(p, metricNames))
                .collect(
                    Collectors.groupingBy(
                        x -> x.getFirst().getDimensionLabels(),
                        Collectors.mapping(
                            p -> Pair.of(
                                replaceNulls(p.getFirst().getDimensionValues(), "—"), p.getSecond()),
                            pairToMap())));

        // The supplier keeps LongMetric references, not numbers, so each call reads current values
        // without regrouping.
        return () -> new MeasuredEntityClassMetrics(
            metricNames,
            collect
                .entrySet()
                .stream()
                .map(e -> Pair.of(e.getKey(), resolve(e.getValue())))
                .collect(pairToMap()));
    }

    private static LongValuesMap<List<String>> resolve(Map<List<String>, List<LongMetric>> m) {
        return m.entrySet().stream().map(e -> Pair.of(e.getKey(), resolve(e.getValue()))).collect(pairToMap(LongValuesMap::new));
    }

    private static long[] resolve(List<LongMetric> metrics) {
        // A null entry marks a metric the entity lacks and reads as 0; with columns [a, b, c] and
        // an entity having only a and c, the row is [a's value, 0, c's value].
        return metrics.stream().mapToLong(m -> m == null ? 0L : m.longValue()).toArray();
    }

    private static Stream<Pair<MeasuredEntityName, Map<String, LongMetric>>> join(
        MeasuredEntityName n,
        Map<MeasuredEntityName, Pair<DiffusionMetricRegistry.RegistrationOptions, Map<String, LongMetric>>> metrics) {
        // Pairs the entity name with its metric map, dropping the registration options.
        return streamOf(metrics.get(n), p -> Pair.of(n, p.getSecond()));
    }

    private static Pair<MeasuredEntityName, List<LongMetric>>
    metricsToList(Pair<MeasuredEntityName, Map<String, LongMetric>> p, List<String> metricNames) {
        Map<String, LongMetric> map = p.getSecond();
        // A metric name the entity lacks is kept as a null entry, so later values stay in their
        // columns.
        return Pair
            .of(
                p.getFirst(),
                metricNames.stream().map(map::get).collect(Collectors.toList()));
    }

    private static <T, R> Stream<R> streamOf(T x, Function<T, R> f) {
        // Turns a possibly null lookup into a zero- or one-element stream.
        return x == null ? Stream.empty() : Stream.of(f.apply(x));
    }

    private static <K, V> Collector<Pair<K, V>, ?, Map<K, V>> pairToMap() {
        return Collectors.toMap(Pair::getFirst, Pair::getSecond);
    }

    private static <K, V, M extends Map<K, V>> Collector<Pair<K, V>, ?, M> pairToMap(Supplier<M> mapSupplier) {
        return Collectors.toMap(Pair::getFirst, Pair::getSecond, MeasuredEntityClassMetricsCollator::assertingMerger, mapSupplier);
    }

    private static <T> T assertingMerger(T u, T v) {
        // The source is already a map, so a duplicate key is treated as impossible and raises
        // AssertionError rather than being merged.
        throw new AssertionError(String.format("Duplicate key %s", u));
    }

    private static <T> List<T> replaceNulls(List<T> vs, T replacement) {
        return vs.stream().map(x -> x == null ? replacement : x).collect(Collectors.toList());
    }
}
