/*
 * Exposes a fixed subset of the Diffusion metric registry as Prometheus counters and gauges. The
 * constructor builds one Adapter per undimensioned entity name, and each Adapter maps Diffusion
 * metric names to a SampleFactory that holds the Prometheus name, help text, type and optional
 * unit. RegistryListener receives metric add and remove events, sanitises the dimension labels and
 * values, and has the matching Adapter swap in an updated copy of its map. collect() then turns
 * every Adapter's current map into snapshots, reading the live LongMetric values at that moment.
 * Entities and metric names missing from the constructor's table are never exported.
 */
package com.dortaria.diffusion.statistics.prometheus;

import static com.dortaria.diffusion.statistics.MeasuredEntityName.createMeasuredEntityName;

import com.dortaria.diffusion.statistics.DiffusionMetricRegistry;
import com.dortaria.diffusion.statistics.LongMetric;
import com.dortaria.diffusion.statistics.MeasuredEntityName;
import com.dortaria.diffusion.utils.tuple.Pair;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import io.prometheus.metrics.model.registry.MultiCollector;
import io.prometheus.metrics.model.snapshots.CounterSnapshot;
import io.prometheus.metrics.model.snapshots.GaugeSnapshot;
import io.prometheus.metrics.model.snapshots.Labels;
import io.prometheus.metrics.model.snapshots.MetricSnapshot;
import io.prometheus.metrics.model.snapshots.MetricSnapshots;
import io.prometheus.metrics.model.snapshots.PrometheusNaming;
import io.prometheus.metrics.model.snapshots.Unit;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.WeakHashMap;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.Immutable;
import net.jcip.annotations.NotThreadSafe;
import net.jcip.annotations.ThreadSafe;

/**
 * Adapts a subset of the {@link DiffusionMetricRegistry} data for
 * targets that Publish Prometheus metrics.
 */
@ThreadSafe
public final class ServerMetricExports implements MultiCollector {

    /** Map from measured entity name to its adapter. */
    private final Map<MeasuredEntityName, Adapter> adapters = new HashMap<>();

    /**
     * Constructor.
     */
    public ServerMetricExports() {
        // The adapters map is filled only here and only read afterwards, so the set of exported
        // entities and metric names is fixed once the constructor returns; an entity must be
        // listed here under its undimensioned name to be exported at all.
        adapters.put(
            createMeasuredEntityName("sessions"),
            new AdapterBuilder()
                .gauge("open", "diffusion_sessions_open", "Current number of sessions.")
                .gauge("connected", "diffusion_sessions_connected", "Current number of connected sessions.")
                .gauge("peak", "diffusion_sessions_peak", "Peak number of sessions.")
                .counter("total", "diffusion_sessions", "Total sessions opened since the server started.")
                .bytesCounter(
                    "inbound_bytes",
                    "diffusion_sessions_inbound_bytes",
                    "Session data received from the network in bytes.")
                .counter(
                    "inbound_messages",
                    "diffusion_sessions_inbound_messages",
                    "Session messages received from the network.")
                .counter(
                    "inbound_billed_messages",
                    "diffusion_sessions_inbound_billed_messages",
                    "Billed session messages received from the network.")
                .bytesCounter(
                    "outbound_bytes",
                    "diffusion_sessions_outbound_bytes",
                    "Session data sent to the network in bytes.")
                .counter(
                    "outbound_messages",
                    "diffusion_sessions_outbound_messages",
                    "Session messages sent to the network.")
                .counter(
                    "outbound_billed_messages",
                    "diffusion_sessions_outbound_billed_messages",
                    "Billed session messages sent to the network.")
                .build());
        // Topic metrics mix gauges and counters; counters are cumulative totals, while gauges such
        // as values and subscriptions are current levels.
        adapters.put(
            createMeasuredEntityName("topics"),
            new AdapterBuilder()
                .gauge("count", "diffusion_topics_current", "Current number of topics.")
                .gauge("subscriptions", "diffusion_topics_subscriptions", "Number of direct subscriptions.")
                .gauge("subscribers", "diffusion_topics_subscribers", "Number of sessions with direct subscriptions.")
                .bytesGauge("bytes", "diffusion_topics_bytes", "Stored data in bytes.")
                .bytesGauge(
                    "persistence_bytes", "diffusion_topics_persistence_bytes",
                    "Data stored in-memory for persistence, in bytes.")
                .counter("total", "diffusion_topics", "Total topics created since the server started.")
                .counter(
                    "subscriber_updates",
                    "diffusion_topics_subscriber_updates",
                    "Number of updates sent to subscribers.")
                .bytesCounter(
                    "subscriber_update_bytes", "diffusion_topics_subscriber_update_bytes",
                    "Value and delta update bytes sent to subscribers, before message compression.")
                .bytesCounter(
                    "subscriber_update_compressed_bytes", "diffusion_topics_subscriber_update_compressed_bytes",
                    "Value and delta update bytes sent to subscribers, after message compression.")
                .counter(
                    "value_updates", "diffusion_topics_value_updates",
                    "Number of updates providing a full value.")
                .gauge(
                    "values", "diffusion_topics_values",
                    "Number of stored values.")
                .counter(
                    "delta_updates", "diffusion_topics_delta_updates",
                    "Number of updates providing a partial value.")
                .bytesCounter(
                    "value_bytes", "diffusion_topics_value_bytes",
                    "Each change of value increases this metric by the size of the new value.")
                .bytesCounter(
                    "delta_bytes", "diffusion_topics_delta_bytes",
                    "Each change of value increases this metric by the size of the delta "
                        + "representing the difference between the previous and new values.")
                .build());
        // Network traffic is exported only as byte counters, with no message counts.
        adapters.put(
            createMeasuredEntityName("network"),
            new AdapterBuilder()
                .bytesCounter(
                    "inbound_bytes",
                    "diffusion_network_inbound_bytes",
                    "Data received from the network in bytes.")
                .bytesCounter(
                    "outbound_bytes",
                    "diffusion_network_outbound_bytes",
                    "Data sent to the network in bytes.")
                .build());
        adapters.put(
            createMeasuredEntityName("log"),
            new AdapterBuilder()
                .counter(
                    "count",
                    "diffusion_log_events",
                    "Cumulative number of messages added to the server log.")
                .build());
        adapters.put(
            createMeasuredEntityName("services"),
            new AdapterBuilder()
                .counter(
                    "requests",
                    "diffusion_service_requests",
                    "Cumulative number of service requests. [This metric is unsupported and subject to change].")
                .counter(
                    "responses",
                    "diffusion_service_responses",
                    "Cumulative number of service responses. [This metric is unsupported and subject to change].")
                .counter(
                    "errors",
                    "diffusion_service_errors",
                    "Cumulative number of service errors. [This metric is unsupported and subject to change].")
                .build());
        // Only stored bytes are exported for remote servers, as a byte-unit gauge.
        adapters.put(
            createMeasuredEntityName("remote_servers"),
            new AdapterBuilder()
                .bytesGauge("bytes", "diffusion_remote_server_bytes", "Stored data in bytes.")
                .build());
    }

    /**
     * Create a {@link MetricSnapshots} containing all of the metrics
     * contained in this implementation.
     */
    @Override
    public MetricSnapshots collect() {
        // Each adapter contributes zero or more snapshots, one per metric name that currently has
        // data points; names with no data are skipped rather than sent empty.
        MetricSnapshots.Builder builder = MetricSnapshots.builder();
        // Adapters are visited in HashMap order, so the order of metric families in the output is
        // not fixed.
        adapters.values().stream().flatMap(a -> a.getSnapshots()).forEach(builder::metricSnapshot);
        return builder.build();
    }

    /**
     * Class for sanitising and exporting long metrics to Prometheus.
     */
    @ThreadSafe
    public static final class RegistryListener implements DiffusionMetricRegistry.Listener {

        /** The Metrics Adapter. */
        private final ServerMetricExports exports;

        /**
         * Constructor.
         * @param exports The parent {@link ServerMetricExports}
         */
        public RegistryListener(ServerMetricExports exports) {
            this.exports = exports;
        }

        /** Cache to optimise sanitiseLabels(). Uses WeakHashMap to not grow too large. */
        @GuardedBy("saneMetricLabels")
        private final Map<List<String>, List<String>> saneMetricLabels = new WeakHashMap<>();

        /**
         * Only entities whose base name has an adapter are recorded. Registrations marked
         * DONT_EXPORT_TO_PROMETHEUS are ignored, and so are metric names the adapter does not
         * list. Adding the same labels and values again replaces the earlier LongMetric.
         */
        @Override
        public void onLongMetricsAdded(
            MeasuredEntityName entity,
            Map<String, LongMetric> metrics,
            DiffusionMetricRegistry.RegistrationOptions registrationOptions) {
            if (!registrationOptions.equals(DiffusionMetricRegistry.RegistrationOptions.DONT_EXPORT_TO_PROMETHEUS)) {
                // A dimensioned entity is looked up by its name without dimensions, so every
                // dimensioned variant of an entity shares the adapter registered for the plain
                // name.
                final Adapter adapter = exports.adapters.get(baseName(entity));
                if (adapter != null) {
                    // Labels and values must be sanitised the same way here and in
                    // onLongMetricsRemoved, because the resulting lists are the map keys that a
                    // later removal has to match.
                    adapter.put(sanitiseLabels(entity.getDimensionLabels()), sanitiseValues(entity.getDimensionValues()), metrics);
                }
            }
        }

        /**
         * Removal does not check the registration options. An entity that was never added, or was
         * added with DONT_EXPORT_TO_PROMETHEUS, finds no matching key and leaves the adapter's
         * contents unchanged, although the maps are still copied.
         */
        @Override
        public void onLongMetricsRemoved(MeasuredEntityName entity, Map<String, LongMetric> metrics) {
            final Adapter adapter = exports.adapters.get(baseName(entity));
            if (adapter != null) {
                adapter.remove(sanitiseLabels(entity.getDimensionLabels()), sanitiseValues(entity.getDimensionValues()));
            }
        }

        /** Returns a sanitised version of the labels, using a thread-safe cache. */
        private synchronized List<String> sanitiseLabels(List<String> dimensionLabels) {
            // WeakHashMap is not thread-safe, so calls are serialised by this method's lock. An
            // entry can vanish once nothing else holds the original label list, and it is then
            // simply recomputed on the next call.
            return saneMetricLabels.computeIfAbsent(
                dimensionLabels,
                k -> k.stream().map(PrometheusNaming::sanitizeLabelName).collect(Collectors.toList()));
        }

        /** Sanitise label values. */
        private List<String> sanitiseValues(List<String> dimensionValues) {
            // Values are not cached, because they usually vary per entity, while label lists tend
            // to repeat.
            return dimensionValues.stream().map(ServerMetricExports::sanitiseValue).collect(Collectors.toList());
        }
    }

    /**
     * Null dimension values become empty strings, so Labels.of always receives a non-null value
     * for every label.
     */
    private static String sanitiseValue(String v) {
        return v == null ? "" : v;
    }

    /** Return the base name for an entry. I.e. the name without its dimension parts. */
    private static MeasuredEntityName baseName(MeasuredEntityName n) {
        // An entity with no dimension labels is already a base name and is returned unchanged; any
        // other entity is rebuilt from its entity class alone.
        if (n.getDimensionLabels().isEmpty()) {
            return n;
        }
        else {
            return createMeasuredEntityName(n.getEntityClass());
        }
    }

    /** Type of thing a Prometheus metric is (before it actually gets a value). */
    private enum MetricType {
        /** A Prometheus gauge. */
        GAUGE,

        /** A Prometheus counter. */
        COUNTER
    }

    /** Creates metric snapshots for a single Prometheus metric. */
    @Immutable
    private static final class SampleFactory {

        /** Type. */
        private final MetricType type;

        /** Prometheus Name. */
        private final String name;

        /** Prometheus Help text. */
        private final String help;

        /** Prometheus Unit. */
        private final Unit unit;

        /** Create a gauge. */
        static SampleFactory newGauge(String name, String help) {
            // A factory with a null unit has no unit attached to its snapshot; only the bytes
            // variants pass Unit.BYTES.
            return new SampleFactory(MetricType.GAUGE, name, help, null);
        }

        /** Create a gauge with a unit. */
        static SampleFactory newGauge(String name, String help, Unit unit) {
            return new SampleFactory(MetricType.GAUGE, name, help, unit);
        }

        /** Create a counter. */
        static SampleFactory newCounter(String name, String help) {
            return new SampleFactory(MetricType.COUNTER, name, help, null);
        }

        /** Create a counter with a unit. */
        static SampleFactory newCounter(String name, String help, Unit unit) {
            return new SampleFactory(MetricType.COUNTER, name, help, unit);
        }

        /** Constructor. */
        private SampleFactory(MetricType type, String name, String help, Unit unit) {
            this.type = type;
            this.name = name;
            this.help = help;
            this.unit = unit;
        }

        /** Create a metric snapshot for the parallel lists of labels and values. */
        MetricSnapshot createSnapshot(List<Labels> labelsList, List<Long> values) {
            // labelsList and values are parallel, so entry i of each forms one data point. values
            // must be at least as long as labelsList, and any extra values are ignored.
            if (type == MetricType.COUNTER) {
                final CounterSnapshot.Builder builder = CounterSnapshot.builder().name(name).help(help);
                if (unit != null) {
                    builder.unit(unit);
                }
                for (int i = 0; i < labelsList.size(); i++) {
                    // The long value is widened to the double that the Prometheus data point
                    // holds, so magnitudes above 2^53 lose precision.
                    builder.dataPoint(CounterSnapshot.CounterDataPointSnapshot.builder().value(values.get(i)).labels(labelsList.get(i)).build());
                }
                return builder.build();
            }
            else {
                final GaugeSnapshot.Builder builder = GaugeSnapshot.builder().name(name).help(help);
                if (unit != null) {
                    builder.unit(unit);
                }
                for (int i = 0; i < labelsList.size(); i++) {
                    builder.dataPoint(GaugeSnapshot.GaugeDataPointSnapshot.builder().value(values.get(i)).labels(labelsList.get(i)).build());
                }
                return builder.build();
            }
        }

        /** Create an empty snapshot. */
        MetricSnapshot createEmptySnapshot() {
            // Two empty lists produce a snapshot with name, help and unit but no data points.
            return createSnapshot(Collections.emptyList(), Collections.emptyList());
        }
    }

    /**
     * Creates MetricSnapshots for a subset of long metrics from our registry.
     */
    @ThreadSafe
    private static class Adapter {

        /** Map from metric name to its sample factory and a Map from dimension labels and values to long stats. */
        @GuardedBy("this")
        private Map<String, Pair<SampleFactory, Map<List<String>, Map<List<String>, LongMetric>>>> dimensions = new HashMap<>();

        /**
         * Constructor.
         * @param sampleFactories Map from metric name to Prometheus sample factory
         */
        @SuppressFBWarnings("IS_FIELD_NOT_GUARDED")
        Adapter(Map<String, SampleFactory> sampleFactories) {
            // The keys of dimensions are fixed here. put and remove only change the per-name inner
            // maps and never add or drop a metric name.
            sampleFactories.forEach((k, v) -> {
                dimensions.put(k, Pair.of(v, new HashMap<>()));
            });
        }

        /**
         * Records one entity's metrics under its labels and values. For example, labels
         * ["connector"], values ["c1"] and metrics {open: m} make dimensions["open"] map
         * ["connector"] to ["c1"] to m, and make no change under the other metric names.
         */
        void put(
            List<String> dimensionLabels,
            List<String> dimensionValues,
            Map<String, LongMetric> metrics) {

            copyAndRecomputeMap((metricName, forLabels) -> {
                LongMetric longMetric = metrics.get(metricName);
                if (longMetric != null) {
                    // The inner map is copied before it is changed, so any map already reachable
                    // by a reader of the previous dimensions is never modified in place.
                    forLabels.compute(dimensionLabels, (k, old) -> {
                        Map<List<String>, LongMetric> v = old != null ? new HashMap<>(old) : new HashMap<>();
                        v.put(dimensionValues, longMetric);
                        return v;
                    });
                }
                else {
                    // When this entity supplies no metric for the name, every inner map for that
                    // name is replaced by an unchanged copy.
                    forLabels.replaceAll((k2, forValues) -> new HashMap<>(forValues));
                }
            });
        }

        void remove(
            List<String> dimensionLabels,
            List<String> dimensionValues) {

            copyAndRecomputeMap((metricName, forLabels) -> {
                // Any inner map left empty is dropped by returning null, so a label list with no
                // values left disappears entirely rather than lingering as an empty entry.
                forLabels.computeIfPresent(dimensionLabels, (k2, old) -> {
                    Map<List<String>, LongMetric> v = new HashMap<>(old);
                    v.remove(dimensionValues);
                    return v.isEmpty() ? null : v;
                });
            });
        }

        /**
         * Copy-on-write: builds a fresh outer map and fresh per-name label maps, lets the
         * transform edit those copies, then publishes them by assigning dimensions. The lock
         * serialises writers, and readers see either the whole old map or the whole new one.
         */
        private synchronized void copyAndRecomputeMap(
            BiConsumer<String, Map<List<String>, Map<List<String>, LongMetric>>> transformForLabels) {

            // Assigning the copy before replaceAll means the published map is never the one being
            // edited; this field is reassigned only inside this locked method.
            dimensions = new HashMap<>(dimensions);
            dimensions.replaceAll((metricName, pair) -> {
                Map<List<String>, Map<List<String>, LongMetric>> forLabels = new HashMap<>(pair.getSecond());
                transformForLabels.accept(metricName, forLabels);
                return Pair.of(pair.getFirst(), forLabels);
            });
        }

        /**
         * The lock covers only the read of the dimensions reference. The returned stream then runs
         * over that map without the lock, which works because a published map is replaced rather
         * than modified.
         */
        private synchronized Stream<Pair<SampleFactory, Map<List<String>, Map<List<String>, LongMetric>>>> factoryAndSampleStream() {
            final Map<String, Pair<SampleFactory, Map<List<String>, Map<List<String>, LongMetric>>>> ds;
            synchronized (this) {
                ds = dimensions;
            }
            return ds.values().stream();
        }

        Stream<MetricSnapshot> getSnapshots() {
            // Snapshots are built lazily as the caller consumes the stream, and metric names with
            // no data points yield null and are filtered out.
            return factoryAndSampleStream().map(e -> snapshotForMetricName(e.getFirst(), e.getSecond())).filter(Objects::nonNull);
        }

        /** Returns a MetricSnapshot for metric name. Null if no data. */
        private static MetricSnapshot snapshotForMetricName(
            SampleFactory sampleFactory,
            Map<List<String>, Map<List<String>, LongMetric>> labelsToValuesToMetrics) {
            // The nested map is flattened into parallel lists, one entry per distinct pair of
            // label list and value list.
            final List<Labels> labelsList = new ArrayList<>();
            final List<Long> values = new ArrayList<>();
            labelsToValuesToMetrics.forEach((dimLabels, valuesToMetrics) ->
                valuesToMetrics.forEach((dimValues, metric) -> {
                    // Label names and values are paired by position, so each value list is
                    // expected to line up with the label list it is stored under.
                    labelsList.add(Labels.of(dimLabels.toArray(new String[0]), dimValues.toArray(new String[0])));
                    // The LongMetric is read at collection time, so each scrape reports its
                    // current value rather than the value it had when it was added.
                    values.add(metric.longValue());
                }));
            // A null result lets getSnapshots drop metric names that have no entities, instead of
            // emitting a family with no samples.
            return labelsList.isEmpty() ? null : sampleFactory.createSnapshot(labelsList, values);
        }
    }

    /** Builder implementation for Adapter. */
    @NotThreadSafe
    private static final class AdapterBuilder {

        /** Map Diffusion metric name to the associated SampleFactory. */
        private final Map<String, SampleFactory> map = new HashMap<>();

        /** Build. */
        Adapter build() {
            // The Adapter copies each entry into its own map, so changing the builder after
            // build() does not affect an Adapter already built.
            return new Adapter(map);
        }

        AdapterBuilder gauge(String metricName, String prometheusName, String help) {
            return put(metricName, SampleFactory.newGauge(prometheusName, help));
        }

        AdapterBuilder bytesGauge(String metricName, String prometheusName, String help) {
            // The bytes variants differ from gauge and counter only by attaching Unit.BYTES to the
            // snapshot.
            return put(metricName, SampleFactory.newGauge(prometheusName, help, Unit.BYTES));
        }

        AdapterBuilder counter(String metricName, String prometheusName, String help) {
            return put(metricName, SampleFactory.newCounter(prometheusName, help));
        }

        AdapterBuilder bytesCounter(String metricName, String prometheusName, String help) {
            return put(metricName, SampleFactory.newCounter(prometheusName, help, Unit.BYTES));
        }

        private AdapterBuilder put(String metricName, SampleFactory factory) {
            // Registering the same Diffusion metric name twice keeps only the later factory.
            map.put(metricName, factory);
            return this;
        }
    }

}
