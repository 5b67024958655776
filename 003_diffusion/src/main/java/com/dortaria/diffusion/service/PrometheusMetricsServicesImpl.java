/*
 * Answers metric requests from a Prometheus CollectorRegistry for this server only. A request
 * naming another server fails at once with CLUSTER_ROUTING. Otherwise each metric family in the
 * registry is tested against a name filter built from the request. A family whose own name passes
 * is kept whole, while any other family is narrowed to the samples whose names pass. The kept
 * families are converted to the client model, sorted by name and returned under this server's name
 * in an already completed future.
 */
package com.dortaria.diffusion.service;

import com.dortaria.diffusion.api.config.ServerConfig;
import com.dortaria.diffusion.client.callbacks.ErrorReason;
import com.dortaria.diffusion.client.features.control.Metrics;
import com.dortaria.diffusion.command.ErrorReasonException;
import com.dortaria.diffusion.statistics.MetricSampleCollectionImpl;
import com.dortaria.diffusion.statistics.MetricSampleCollectionList;
import com.dortaria.diffusion.statistics.MetricSampleImpl;
import com.dortaria.diffusion.statistics.MetricsResultImpl;
import com.dortaria.diffusion.statistics.SerializableMetricsRequest;

import io.prometheus.client.Collector;
import io.prometheus.client.CollectorRegistry;
import io.prometheus.client.Predicate;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.regex.Pattern;

import net.jcip.annotations.ThreadSafe;

/**
 * Prometheus {@link PrometheusMetricsServices} implementation.
 *
 */
@ThreadSafe
public class PrometheusMetricsServicesImpl implements PrometheusMetricsServices {
  private final CollectorRegistry registry;
  private final ServerConfig serverConfig;

  public PrometheusMetricsServicesImpl(CollectorRegistry registry, ServerConfig serverConfig) {
    this.registry = registry;
    this.serverConfig = serverConfig;
  }

  @Override
  public CompletableFuture<MetricsResultImpl> fetchMetrics(SerializableMetricsRequest request) {
    // Only NAMED_SERVER requests are checked against the configured server name; other request
    // types are answered locally without this check.
    if (request.requestType() == SerializableMetricsRequest.RequestType.NAMED_SERVER
        && !request.getServer().equals(serverName())) {
      return error(ErrorReason.CLUSTER_ROUTING);
    }

    Enumeration<Collector.MetricFamilySamples> enumeration = registry.metricFamilySamples();
    List<Metrics.MetricSampleCollection> samples = new ArrayList<>();
    // Built once per request and reused for both family names and sample names.
    Predicate<String> filter = createFilter(request);

    while (enumeration.hasMoreElements()) {
      Collector.MetricFamilySamples nextElement = enumeration.nextElement();
      if (filter.test(nextElement.name)) {
        /*
         * When the family name itself passes the filter, the whole family is
         * taken without filtering its individual samples.
         */
        samples.add(convert(nextElement));
      }
      else {
        // The Prometheus filter keeps only the samples whose names pass, or returns null when none
        // do. For example, with filters {"foo_count"} the histogram family "foo" fails by name,
        // but its sample foo_count passes, so a family holding just that sample is kept.
        Collector.MetricFamilySamples filteredSamples = nextElement.filter(filter);
        if (filteredSamples != null) {
          samples.add(convert(filteredSamples));
        }
      }
    }

    // Sorting by collection name gives a stable order whatever order the registry enumerated the
    // families in.
    samples.sort(Comparator.comparing(Metrics.MetricSampleCollection::getName));
    MetricSampleCollectionList metricSampleCollectionList = new MetricSampleCollectionList(samples);
    Map<String, MetricSampleCollectionList> samplesForCurrentServer = new HashMap<>();
    // The result map always holds exactly one entry, keyed by this server's name.
    samplesForCurrentServer.put(serverName(), metricSampleCollectionList);
    return CompletableFuture.completedFuture(new MetricsResultImpl(samplesForCurrentServer));
  }

  private Predicate<String> createFilter(SerializableMetricsRequest request) {
    // The filter set is dereferenced below, so it must be non-null, possibly empty.
    Set<String> filters = request.getFilters();
    Pattern pattern = request.getPatternFilter();
    // With no names and no pattern, every family is taken whole.
    if (filters.isEmpty() && pattern == null) {
      return s -> true;
    }
    else if (pattern != null) {
      // A pattern takes precedence over names and must match the whole string: "jvm_.*" accepts
      // "jvm_memory" but not "process_jvm".
      return s -> pattern.matcher(s).matches();
    }
    else {
      // Only exact names in the set pass; the test is case-sensitive and does no prefix matching.
      return filters::contains;
    }
  }

  /**
   * @return The name for the server instance
   */
  protected final String serverName() {
    return serverConfig.getServerName();
  }

  /**
   * CompletableFuture to be completed exceptionally with an ErrorReasonException.
   *
   * @param reason The reason for the error
   * @return a future that has already been completed exceptionally
   */
  protected static CompletableFuture<MetricsResultImpl> error(ErrorReason reason) {
    final CompletableFuture<MetricsResultImpl> future = new CompletableFuture<>();
    future.completeExceptionally(new ErrorReasonException(reason));
    return future;
  }

  private Metrics.MetricSampleCollection convert(Collector.MetricFamilySamples samples) {
    List<Metrics.MetricSample> metricSamples = new ArrayList<>();
    // Each sample keeps its own name, which can differ from the family name, for example a _count
    // or _sum sample of a histogram.
    for (Collector.MetricFamilySamples.Sample sample : samples.samples) {
      metricSamples.add(
          new MetricSampleImpl(sample.name, sample.labelNames, sample.labelValues, sample.timestampMs, sample.value));
    }
    // The family name, unit and converted type describe the collection; the samples follow in the
    // registry's order.
    return new MetricSampleCollectionImpl(samples.name, samples.unit, convert(samples.type), metricSamples);
  }

  private Metrics.MetricType convert(Collector.Type type) {
    switch (type) {
      case COUNTER:
        return Metrics.MetricType.COUNTER;
      case GAUGE:
        return Metrics.MetricType.GAUGE;
      case HISTOGRAM:
        return Metrics.MetricType.HISTOGRAM;
      case SUMMARY:
        return Metrics.MetricType.SUMMARY;
      case GAUGE_HISTOGRAM:
        return Metrics.MetricType.GAUGE_HISTOGRAM;
      case UNKNOWN:
        return Metrics.MetricType.UNKNOWN;
      case INFO:
        return Metrics.MetricType.INFO;
      case STATE_SET:
        return Metrics.MetricType.STATE_SET;
      default:
        // Any Collector.Type constant without a case above ends the whole fetch with this
        // exception.
        throw new IllegalArgumentException("Unknown type " + type);
    }
  }
}
