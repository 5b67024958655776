/*
 * Answers metrics requests for this server alone: it scrapes the Prometheus registry, keeps the
 * metrics whose names pass the request's filter, converts each snapshot into a named collection of
 * samples and returns them sorted by name under this server's name. A request addressed to another
 * named server fails with a cluster-routing error instead of being answered. Conversion picks a
 * metric type for each snapshot kind and emits one sample per data point. The registry and the
 * server configuration are the only state, and both are read on every call.
 */
package com.dortaria.diffusion.service;

import static java.util.concurrent.CompletableFuture.completedFuture;

import com.dortaria.diffusion.api.config.ServerConfig;
import com.dortaria.diffusion.client.callbacks.ErrorReason;
import com.dortaria.diffusion.client.features.control.Metrics.MetricSample;
import com.dortaria.diffusion.client.features.control.Metrics.MetricSampleCollection;
import com.dortaria.diffusion.client.features.control.Metrics.MetricType;
import com.dortaria.diffusion.command.ErrorReasonException;
import com.dortaria.diffusion.statistics.MetricSampleCollectionImpl;
import com.dortaria.diffusion.statistics.MetricSampleCollectionList;
import com.dortaria.diffusion.statistics.MetricSampleImpl;
import com.dortaria.diffusion.statistics.MetricsResultImpl;
import com.dortaria.diffusion.statistics.SerializableMetricsRequest;

import io.prometheus.metrics.model.registry.PrometheusRegistry;
import io.prometheus.metrics.model.snapshots.CounterSnapshot;
import io.prometheus.metrics.model.snapshots.DataPointSnapshot;
import io.prometheus.metrics.model.snapshots.GaugeSnapshot;
import io.prometheus.metrics.model.snapshots.HistogramSnapshot;
import io.prometheus.metrics.model.snapshots.InfoSnapshot;
import io.prometheus.metrics.model.snapshots.Labels;
import io.prometheus.metrics.model.snapshots.MetricSnapshot;
import io.prometheus.metrics.model.snapshots.MetricSnapshots;
import io.prometheus.metrics.model.snapshots.StateSetSnapshot;
import io.prometheus.metrics.model.snapshots.SummarySnapshot;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.function.Predicate;
import java.util.regex.Pattern;

import net.jcip.annotations.ThreadSafe;

/**
 * Service to fetch Prometheus metrics
 */
@ThreadSafe
public class PrometheusMetricsServicesImpl implements PrometheusMetricsServices {

    /**
     * Scraped afresh on each fetch; nothing is cached between requests.
     */
    private final PrometheusRegistry registry;
    /**
     * Supplies the name used both to check NAMED_SERVER requests and to key the result map.
     */
    private final ServerConfig serverConfig;

    /**
     * Constructor.
     */
    public PrometheusMetricsServicesImpl(
        final PrometheusRegistry registry,
        final ServerConfig serverConfig) {
        this.registry = registry;
        this.serverConfig = serverConfig;
    }

    @Override
    public CompletableFuture<MetricsResultImpl> fetchMetrics(SerializableMetricsRequest request) {
        // Only NAMED_SERVER requests are checked; any other request type is answered locally. A
        // request naming another server is rejected, not forwarded.
        if (request.requestType()==SerializableMetricsRequest.RequestType.NAMED_SERVER
            && !request.getServer().equals(serverName())) {
            return error(ErrorReason.CLUSTER_ROUTING);
        }
        final Predicate<String> filter = createFilter(request);
        final var snapshots = filterSnapshotsByName(registry.scrape(), filter);
        List<MetricSampleCollection> samples = new ArrayList<>();
        for (MetricSnapshot snapshot: snapshots) {
            samples.add(convert(snapshot));
        }
        // Sorting by collection name gives an order that does not depend on the registry's
        // iteration order, e.g. collection "a" comes before "b" whatever order they were scraped
        // in.
        samples.sort(Comparator.comparing(MetricSampleCollection::getName));
        var metricSampleCollectionList = new MetricSampleCollectionList(samples);
        Map<String,MetricSampleCollectionList> samplesForCurrentServer=new HashMap<>();
        // The map has exactly one entry, keyed by the same server name that NAMED_SERVER requests
        // are checked against.
        samplesForCurrentServer.put(serverName(), metricSampleCollectionList);
        return completedFuture(new MetricsResultImpl(samplesForCurrentServer));
    }

    @Override
    public boolean isClusteredService() {
        return false;
    }

    /**
     * A pattern takes precedence over the name set when both are given, and it must match the
     * whole name: "jvm_.*" accepts "jvm_memory" but not "old_jvm_memory". An empty set with no
     * pattern accepts every name.
     */
    private Predicate<String> createFilter(SerializableMetricsRequest request) {
        final Set<String> filters = request.getFilters();
        final Pattern pattern = request.getPatternFilter();

        if (filters.isEmpty() && pattern == null) {
            return s -> true;
        }

        if (pattern != null) {
            return s -> pattern.matcher(s).matches();
        }

        // Exact membership test against the requested names.
        return filters::contains;
    }

    private static MetricSnapshots filterSnapshotsByName(final MetricSnapshots snapshots,
        final Predicate<String> filter) {
        final var builder = MetricSnapshots.builder();
        for (var snapshot : snapshots) {
            // Filters on the Prometheus base name, so a counter is matched as "requests", not as
            // its "requests_total" sample name.
            if (filter.test(snapshot.getMetadata().getPrometheusName())) {
                builder.metricSnapshot(snapshot);
            }
        }
        return builder.build();
    }

    /**
     * @return The server instance name
     */
    protected final String serverName() {
        return serverConfig.getServerName();
    }

    /**
     * Creates a future completed exceptionally with an
     * {@link ErrorReasonException} for the given reason.
     *
     * @param reason reason the future should be failed with.
     */
    protected static CompletableFuture<MetricsResultImpl> error(ErrorReason reason) {
        // Failing the future instead of throwing keeps the error on the same asynchronous path as
        // a normal result.
        CompletableFuture<MetricsResultImpl> future = new CompletableFuture<>();
        future.completeExceptionally(new ErrorReasonException(reason));
        return future;
    }

    private MetricSampleCollection convert(MetricSnapshot snapshot) {
        final var baseName = snapshot.getMetadata().getPrometheusName();
        // A missing unit becomes the empty string rather than null.
        final var unit = snapshot.getMetadata().getUnit() != null ? snapshot.getMetadata().getUnit().toString() : "";
        final MetricType type = metricType(snapshot);
        final List<MetricSample> metricSamples = new ArrayList<>();
        if (snapshot instanceof CounterSnapshot counterSnapshot) {
            // Counter samples carry the "_total" suffix while the collection keeps the base name:
            // counter "requests" with two label sets yields collection "requests" holding two
            // "requests_total" samples.
            final var wireName = baseName + "_total";
            for (var dp : counterSnapshot.getDataPoints()) {
                metricSamples.add(toMetricSample(wireName, dp.getLabels(), dp.getValue(), dp.getScrapeTimestampMillis()));
            }
        }
        else if (snapshot instanceof GaugeSnapshot gaugeSnapshot) {
            for (var dp : gaugeSnapshot.getDataPoints()) {
                metricSamples.add(toMetricSample(baseName, dp.getLabels(), dp.getValue(), dp.getScrapeTimestampMillis()));
            }
        }
        else if (snapshot instanceof InfoSnapshot infoSnapshot) {
            final var wireName = baseName + "_info";
            for (var dp : infoSnapshot.getDataPoints()) {
                // Info data points have no value of their own, so each is reported as 1.0 and its
                // labels carry the information.
                metricSamples.add(toMetricSample(wireName, dp.getLabels(), 1.0, dp.getScrapeTimestampMillis()));
            }
        }
        else {
            // Histograms, summaries, state sets and unknown kinds are not expanded into buckets or
            // quantiles. Each data point becomes one sample with its labels, its timestamp and a
            // value of 0.0, while metricType still records the real kind.
            for (DataPointSnapshot dp : snapshot.getDataPoints()) {
                metricSamples.add(toMetricSample(baseName, dp.getLabels(), 0.0, dp.getScrapeTimestampMillis()));
            }
        }
        return new MetricSampleCollectionImpl(baseName, unit, type, metricSamples);
    }

    private static MetricSampleImpl toMetricSample(
        String name, Labels labels, double value, long scrapeTimestampMillis) {
        final List<String> labelNames = new ArrayList<>(labels.size());
        final List<String> labelValues = new ArrayList<>(labels.size());
        // Labels are copied by index into two parallel lists, so labelNames.get(i) pairs with
        // labelValues.get(i).
        for (int i = 0; i < labels.size(); i++) {
            labelNames.add(labels.getName(i));
            labelValues.add(labels.getValue(i));
        }
        // A scrape timestamp of 0 is sent as null, so no sample reports the epoch as its time.
        Long timestamp = scrapeTimestampMillis == 0 ? null : scrapeTimestampMillis;
        return new MetricSampleImpl(name, labelNames, labelValues, timestamp, value);
    }

    private static MetricType metricType(MetricSnapshot snapshot) {
        if (snapshot instanceof CounterSnapshot) {
            return MetricType.COUNTER;
        }
        else if (snapshot instanceof GaugeSnapshot) {
            return MetricType.GAUGE;
        }
        else if (snapshot instanceof HistogramSnapshot histogramSnapshot) {
            // Gauge histograms share the HistogramSnapshot class and are told apart only by this
            // flag.
            return histogramSnapshot.isGaugeHistogram()
                ? MetricType.GAUGE_HISTOGRAM
                : MetricType.HISTOGRAM;
        }
        else if (snapshot instanceof SummarySnapshot) {
            return MetricType.SUMMARY;
        }
        else if (snapshot instanceof InfoSnapshot) {
            return MetricType.INFO;
        }
        else if (snapshot instanceof StateSetSnapshot) {
            return MetricType.STATE_SET;
        }
        else {
            // Any snapshot class not listed above maps to UNKNOWN instead of failing.
            return MetricType.UNKNOWN;
        }
    }
}
