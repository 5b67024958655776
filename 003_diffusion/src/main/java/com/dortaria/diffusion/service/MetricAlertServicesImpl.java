/*
 * Keeps metric alerts in memory keyed by name, with every method synchronized on the instance.
 * Setting stores the name, specification and session principal without checking the specification,
 * and reports an empty error list. Listing wraps the current values, and removing deletes by name.
 * Each method returns a future that is already complete.
 */
package com.dortaria.diffusion.service;

import com.dortaria.diffusion.command.commands.routing.SessionDescription;
import com.dortaria.diffusion.metrics.alerts.ListMetricAlertsResult;
import com.dortaria.diffusion.metrics.alerts.MetricAlertImpl;
import com.dortaria.diffusion.metrics.alerts.SetMetricAlertResult;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

import net.jcip.annotations.ThreadSafe;

/**
 * The implementation that tracks metrics alerts.
 * <p>
 * Individual metrics are not monitored and any set metric alert operation will
 * return no errors.
 *
 */
@ThreadSafe
public final class MetricAlertServicesImpl implements MetricAlertServices {
  /**
   * Insertion order is kept, so listing returns alerts in the order their names were first set;
   * setting an existing name again replaces the value and keeps its place.
   */
  private final Map<String, MetricAlertImpl> alerts = new LinkedHashMap<>();

  @Override
  public synchronized CompletionStage<SetMetricAlertResult> setMetricAlert(
      SessionDescription session,
      String name,
      String specification) {

    // A duplicate name silently overwrites the earlier alert, including its recorded principal.
    alerts.put(name, new MetricAlertImpl(name, specification, session.getPrincipal()));
    return CompletableFuture.completedFuture(new SetMetricAlertResult(Collections.emptyList()));
  }

  @Override
  public synchronized CompletableFuture<ListMetricAlertsResult> listMetricAlerts() {
    ListMetricAlertsResult result = new ListMetricAlertsResult(alerts.values());
    return CompletableFuture.completedFuture(result);
  }

  @Override
  public synchronized CompletionStage<Void> removeMetricAlert(
      SessionDescription session,
      String name) {
    // Removing a name that is not present changes nothing and still completes normally.
    alerts.remove(name);
    return CompletableFuture.completedFuture(null);
  }
}
