package com.dortaria.diffusion.service;

import com.dortaria.diffusion.command.commands.routing.SessionDescription;
import com.dortaria.diffusion.metrics.alerts.ListMetricAlertsResult;
import com.dortaria.diffusion.metrics.alerts.SetMetricAlertResult;
import com.dortaria.diffusion.metrics.alerts.parser.MetricAlertModel;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

/**
 * The back end services for metric alerts.
 *
 */
public interface MetricAlertServices {

  /**
   * Set a metric alert to monitor metrics.
   *
   * @param session the session that performs the set
   * @param name the name of the metric alert
   * @param specification the specification of the metric alert
   * @return the result of the set operations
   */
  CompletionStage<SetMetricAlertResult> setMetricAlert(
      SessionDescription session,
      String name,
      String specification);

  /**
   * List all the metric alerts.
   *
   * @return the current list of metric alerts
   */
  CompletableFuture<ListMetricAlertsResult> listMetricAlerts();

  /**
   * Remove a metric alert.
   *
   * @param session the session that removes it
   * @param name the name of the metric alert to remove
   * @return the task of removing
   */
  CompletionStage<Void> removeMetricAlert(SessionDescription session, String name);

  /**
   * @return the parsed metric alerts
   */
  List<MetricAlertModel> getMetricAlertModels();
}
