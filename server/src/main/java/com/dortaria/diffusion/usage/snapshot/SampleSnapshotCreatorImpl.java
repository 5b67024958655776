package com.dortaria.diffusion.usage.snapshot;

import com.dortaria.diffusion.time.SystemTime;
import com.dortaria.diffusion.utils.tuple.Pair;

import io.prometheus.metrics.model.registry.PrometheusRegistry;
import io.prometheus.metrics.model.snapshots.CounterSnapshot;
import io.prometheus.metrics.model.snapshots.DataPointSnapshot;
import io.prometheus.metrics.model.snapshots.GaugeSnapshot;
import io.prometheus.metrics.model.snapshots.InfoSnapshot;
import io.prometheus.metrics.model.snapshots.Labels;
import io.prometheus.metrics.model.snapshots.MetricSnapshot;
import io.prometheus.metrics.model.snapshots.MetricSnapshots;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Samples, if present, are taken from snapshots of all Prometheus metrics then mapped to the string and long
 * details of a {@link SampleSnapshot}.
 * <p>
 * Three methods are provided that each produce a single {@link SampleSnapshot} based entirely on data obtained at the
 * time of the invocation:
 *
 * <ul>
 *     <li>{@link #createStartupSampleSnapshot()}: The snapshot counter is 0.</li>
 *     <li>{@link #createShutdownSampleSnapshot()}: The snapshot counter is that of its previous snapshot plus 1.</li>
 *     <li>{@link #createPeriodicSampleSnapshot()}: The periodic snapshot counter is that of its previous snapshot
 *     plus 1.</li>
 * </ul>
 *
 * @see SampleSnapshot
 */
@ThreadSafe
public final class SampleSnapshotCreatorImpl
    implements SampleSnapshotCreator {
    /**
     * Logger
     */
    private static final Logger LOG = LoggerFactory.getLogger(SampleSnapshotCreatorImpl.class);

    /**
     * The counter for periodic and shutdown snapshots.
     */
    private final AtomicInteger snapshotCounter;

    /**
     * Map of sample names to their aliases.  Names that don't have an alias are keyed by the sample name.
     */
    private final Map<String, String> sampleNameAliasMappings;

    /**
     * Map of sample names to their mappers.  The value type may be String or Long.
     */
    private final Map<String, SampleMapper<?>> startupSampleNameToMapperMappings;

    /**
     * Map of sample names to their mappers.  The value type may be String or Long.
     */
    private final Map<String, SampleMapper<?>> periodicAndShutdownSampleNameToMapperMappings;

    /**
     * Registry for Prometheus metrics.  The samples are contained therein.
     */
    private final PrometheusRegistry registry;

    /**
     * Constructor for this class.
     *
     * @param registry a {@link PrometheusRegistry} that provides a collection of samples
     * @param sampleNameAliasMappings a map holding mappings between sample names and sample aliases, used as keys
     *     in the {@link SampleSnapshot#getStringDetails()} and {@link SampleSnapshot#getLongDetails()} maps within
     *     {@link SampleSnapshot} for respectively non-primitive values and numeric values. Samples without an alias
     *     are keyed by their name.  Must not be empty and must not map two names to the same alias
     * @param startupSampleNameToMapperMappings a map holding mappings between sample names and {@link SampleMapper}s
     *     used for the startup snapshot.  Must not be empty
     * @param periodicAndShutdownSampleNameToMapperMappings a map holding mappings between sample names and {@link
     *     SampleMapper}s used for the periodic and shutdown snapshots.  Must not be empty
     */
    public SampleSnapshotCreatorImpl(
        PrometheusRegistry registry,
        Map<String, String> sampleNameAliasMappings,
        Map<String, SampleMapper<?>> startupSampleNameToMapperMappings,
        Map<String, SampleMapper<?>> periodicAndShutdownSampleNameToMapperMappings
    ) {
        // The counter starts at 0 and the start-up snapshot never touches it, so the first
        // periodic or shutdown snapshot is numbered 1.
        this.snapshotCounter = new AtomicInteger();
        this.sampleNameAliasMappings = new HashMap<>();
        this.startupSampleNameToMapperMappings = new HashMap<>();
        this.periodicAndShutdownSampleNameToMapperMappings = new HashMap<>();
        this.registry = Objects.requireNonNull(registry);

        Objects.requireNonNull(sampleNameAliasMappings);
        Objects.requireNonNull(startupSampleNameToMapperMappings);
        Objects.requireNonNull(periodicAndShutdownSampleNameToMapperMappings);

        if (sampleNameAliasMappings.isEmpty()) {
            throw new IllegalArgumentException("No alias mappings found");
        }

        if (startupSampleNameToMapperMappings.isEmpty()) {
            throw new IllegalArgumentException("No startup mappings found");
        }

        if (periodicAndShutdownSampleNameToMapperMappings.isEmpty()) {
            throw new IllegalArgumentException("No periodic mappings found");
        }

        final Set<String> sampleNames = new HashSet<>();
        final Set<String> sampleAliases = new HashSet<>();

        // Names are map keys and so never repeat, but a shared alias collapses in the set.
        // Example: {a=x, b=x} gives 2 names and 1 alias.
        sampleNameAliasMappings.forEach((name, alias) -> {
            sampleNames.add(name);
            sampleAliases.add(alias);
        });

        // Aliases must be unique because they are the keys of the details maps. Two names sharing
        // an alias would overwrite each other's values.
        if (sampleNames.size() != sampleAliases.size()) {
            throw new IllegalArgumentException(
                "Alias mappings contains duplicates.  Unique names: " +
                    sampleNames.size() +
                    ", unique aliases: " +
                    sampleAliases.size());
        }

        // The maps are copied only after validation passes. Later changes to the caller's maps
        // don't change which samples are collected.
        this.sampleNameAliasMappings.putAll(sampleNameAliasMappings);
        this.startupSampleNameToMapperMappings.putAll(startupSampleNameToMapperMappings);
        this.periodicAndShutdownSampleNameToMapperMappings.putAll(periodicAndShutdownSampleNameToMapperMappings);

        if (LOG.isDebugEnabled()) {
            LOG.debug(
                "Sample name alias mappings: {}, start-up sample mappings: {}, periodic/shutdown sample mappings: {}",
                sampleNameAliasMappings.size(),
                startupSampleNameToMapperMappings.size(),
                periodicAndShutdownSampleNameToMapperMappings.size());
        }
    }

    /**
     * {@inheritDoc}.  A snapshot number of zero is used.
     *
     * @return {@inheritDoc}
     */
    @Override
    public SampleSnapshot createStartupSampleSnapshot() {
        final Pair<Map<String, String>, Map<String, Long>> samples =
            collectAvailableSamples(registry, sampleNameAliasMappings, startupSampleNameToMapperMappings);
        // Start-up snapshots are always numbered 0, so repeated calls also give 0.
        return new SampleSnapshot(
            0,
            SystemTime.currentTimeMillis(),
            SampleSnapshotType.SNAPSHOT_START_UP,
            samples.getFirst(),
            samples.getSecond());
    }

    /**
     * {@inheritDoc}.  The snapshot counter is pre-incremented before creating it so the run can be numbered
     * from one.
     *
     * @return {@inheritDoc}
     */
    @Override
    public SampleSnapshot createPeriodicSampleSnapshot() {
        final Pair<Map<String, String>, Map<String, Long>> samples =
            collectAvailableSamples(registry, sampleNameAliasMappings, periodicAndShutdownSampleNameToMapperMappings);
        // incrementAndGet gives concurrent callers distinct numbers. After Integer.MAX_VALUE the
        // number wraps to a negative value.
        return new SampleSnapshot(
            snapshotCounter.incrementAndGet(),
            SystemTime.currentTimeMillis(),
            SampleSnapshotType.SNAPSHOT_PERIODIC,
            samples.getFirst(),
            samples.getSecond());
    }

    /**
     * {@inheritDoc}.  The snapshot counter is pre-incremented before creating it so the run can be numbered
     * based on the previous periodic snapshot.
     *
     * @return {@inheritDoc}
     */
    @Override
    public SampleSnapshot createShutdownSampleSnapshot() {
        final Pair<Map<String, String>, Map<String, Long>> samples =
            collectAvailableSamples(registry, sampleNameAliasMappings, periodicAndShutdownSampleNameToMapperMappings);
        // This shares the periodic counter. Example: after periodic snapshots 1, 2 and 3, the
        // shutdown snapshot is 4.
        return new SampleSnapshot(
            snapshotCounter.incrementAndGet(),
            SystemTime.currentTimeMillis(),
            SampleSnapshotType.SNAPSHOT_SHUTDOWN,
            samples.getFirst(),
            samples.getSecond());
    }

    /**
     * Collects the available samples, mapping them to either the string details map or the numeric map within a
     * {@link SampleSnapshot}.  A sample must have a mapper defined for its name for it to be added.
     *
     * @param registry the registry to scrape the metrics from
     * @param sampleNameAliasMappings a map holding mappings between sample names and sample aliases, used as keys
     *     in the returned maps
     * @param sampleNameToMapperMappings a map holding mappings between sample names and {@link SampleMapper}s
     * @return a pair containing a map of String details and another containing Long details.  The maps may be empty
     * if no samples match those defined by the provided mappings
     */
    private static Pair<Map<String, String>, Map<String, Long>> collectAvailableSamples(
        PrometheusRegistry registry,
        Map<String, String> sampleNameAliasMappings,
        Map<String, SampleMapper<?>> sampleNameToMapperMappings
    ) {
        // Each call scrapes the registry afresh, so every snapshot holds the metric values at the
        // time of the call.
        final MetricSnapshots metricSnapshots = registry.scrape();
        final Map<String, String> stringDetails = new HashMap<>();
        final Map<String, Long> longDetails = new HashMap<>();

        for (MetricSnapshot metricSnapshot : metricSnapshots) {
            // The long map is passed before the string map here, the reverse of the order in the
            // returned pair.
            collectAvailableSamples(
                metricSnapshot,
                sampleNameAliasMappings,
                sampleNameToMapperMappings,
                longDetails,
                stringDetails);
        }

        // String details come first and long details second; the snapshot constructors read them
        // in that order.
        return Pair.of(stringDetails, longDetails);
    }

    /**
     * Collects the available samples for a metric, mapping them to either the string details map or the numeric
     * map within a {@link SampleSnapshot}.  A sample must have a mapper defined for its name, and be accepted by
     * that mapper, for it to be added.
     *
     * @param metricSnapshot the snapshot of the metric the samples belong to
     * @param sampleNameAliasMappings a map holding mappings between sample names and sample aliases, used as keys
     *     in the details maps
     * @param sampleNameToMapperMappings a map holding mappings between sample names and {@link SampleMapper}s
     * @param longDetails a map of the sample aliases mapped to any {@link Long} values
     * @param stringDetails a map of the sample aliases mapped to any {@link String} values
     */
    private static void collectAvailableSamples(
        MetricSnapshot metricSnapshot,
        Map<String, String> sampleNameAliasMappings,
        Map<String, SampleMapper<?>> sampleNameToMapperMappings,
        Map<String, Long> longDetails,
        Map<String, String> stringDetails) {
        List<SampleData> sampleDataList = toSampleDataList(metricSnapshot);

        for (SampleData sampleData : sampleDataList) {
            // A sample with no mapper is dropped. An alias entry alone never causes a sample to be
            // collected.
            if (sampleNameToMapperMappings.containsKey(sampleData.name())) {
                SampleMapper<?> sampleMapper = sampleNameToMapperMappings.get(sampleData.name());

                // The mapper filters by label shape. For example, ValueToLongSampleMapper accepts
                // only unlabelled samples.
                if (sampleMapper.test(sampleData)) {
                    // Data points of one metric share a name and therefore a key. Each accepted
                    // point replaces the previous one, so the last in scrape order wins.
                    collectSample(sampleNameAliasMappings, longDetails, stringDetails, sampleData, sampleMapper);
                }
            }
        }
    }

    /**
     * Collects data from the specified snapshot as a list of sample data.
     *
     * @param snapshot the {@link MetricSnapshot} to collect the data from
     * @return {@link List} of {@link SampleData}
     */
    private static List<SampleData> toSampleDataList(MetricSnapshot snapshot) {
        final String baseName = snapshot.getMetadata().getPrometheusName();
        final List<SampleData> result = new ArrayList<>();

        if (snapshot instanceof CounterSnapshot counterSnapshot) {
            // Counter samples carry a "_total" suffix, so mapper and alias maps must use the
            // suffixed name. Example: base name requests becomes requests_total.
            final String wireName = baseName + "_total";
            for (var dp : counterSnapshot.getDataPoints()) {
                result.add(toSampleData(wireName, dp.getLabels(), dp.getValue(), dp.getScrapeTimestampMillis()));
            }
        } else if (snapshot instanceof GaugeSnapshot gaugeSnapshot) {
            for (var dp : gaugeSnapshot.getDataPoints()) {
                result.add(toSampleData(baseName, dp.getLabels(), dp.getValue(), dp.getScrapeTimestampMillis()));
            }
        } else if (snapshot instanceof InfoSnapshot infoSnapshot) {
            final String wireName = baseName + "_info";
            for (var dp : infoSnapshot.getDataPoints()) {
                // Info data points have no value, so 1.0 is recorded, and the "_info" suffix is
                // added to the name.
                result.add(toSampleData(wireName, dp.getLabels(), 1.0d, dp.getScrapeTimestampMillis()));
            }
        } else {
            // Fallback: no numeric value available for these metric types in the generic model
            // Produce a SampleData with a zero value using the base metric name, preserving labels.
            for (DataPointSnapshot dp : snapshot.getDataPoints()) {
                // A value mapper on one of these metrics always yields 0.
                result.add(toSampleData(baseName, dp.getLabels(), 0.0d, dp.getScrapeTimestampMillis()));
            }
        }

        return result;
    }

    /**
     * Populates the appropriate maps for the provided sample data name and mapper.
     *
     * @param sampleNameAliasMappings the mapping of sample names to aliases
     * @param longDetails the map of long-type details to be populated
     * @param stringDetails the map of string-type details to be populated
     * @param sampleData the sample data
     * @param sampleMapper the sample mapper for the sample data name
     */
    private static void collectSample(
        Map<String, String> sampleNameAliasMappings,
        Map<String, Long> longDetails,
        Map<String, String> stringDetails,
        SampleData sampleData,
        SampleMapper<?> sampleMapper
    ) {
        final String sampleName = sampleData.name();
        // A name without an alias is stored under its own name.
        final String key = sampleNameAliasMappings.getOrDefault(sampleName, sampleName);

        // A mapper whose data type is neither Long nor String is skipped silently. If the declared
        // type doesn't match what apply returns, the cast throws ClassCastException, and that is
        // not caught.
        if (sampleMapper.getDataType() == Long.class) {
            // If apply's exceptionDefaultValue throws, the exception propagates and the whole
            // snapshot fails, not just this sample.
            longDetails.put(key, (Long) sampleMapper.apply(sampleData));
        } else if (sampleMapper.getDataType() == String.class) {
            stringDetails.put(key, (String) sampleMapper.apply(sampleData));
        }
    }

    /**
     * Convert generic labels to serialization-friendly SampleData.  A scrape timestamp of zero is recorded as null.
     */
    private static SampleData toSampleData(String name, Labels labels, double value, long scrapeTimestampMillis) {
        // Names and values are kept index-aligned; the label mappers look up values by the index
        // of a name.
        List<String> labelNames = new ArrayList<>(labels.size());
        List<String> labelValues = new ArrayList<>(labels.size());
        for (int i = 0; i < labels.size(); i++) {
            labelNames.add(labels.getName(i));
            labelValues.add(labels.getValue(i));
        }
        // A timestamp of zero is treated as unset and stored as null.
        Long ts = (scrapeTimestampMillis == 0L) ? null : scrapeTimestampMillis;
        return new SampleData(name, labelNames, labelValues, value, ts);
    }

}
