package com.dortaria.diffusion.service;

import com.dortaria.diffusion.statistics.MetricsResultImpl;
import com.dortaria.diffusion.statistics.SerializableMetricsRequest;

import java.util.concurrent.CompletableFuture;

import net.jcip.annotations.ThreadSafe;

/**
 * Used to access services for Metrics provided by Prometheus.
 */
@ThreadSafe
public interface PrometheusMetricsServices {

  /**
   * Fetches current metric data.
   * @param request The origin request for metrics data
   * @return The current value from the requested metrics
   */
  CompletableFuture<MetricsResultImpl> fetchMetrics(SerializableMetricsRequest request);

  /**
   * @return whether the metrics come from the whole cluster
   */
  boolean isClusteredService();
}
