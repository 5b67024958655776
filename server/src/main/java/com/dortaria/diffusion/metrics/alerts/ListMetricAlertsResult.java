package com.dortaria.diffusion.metrics.alerts;

import java.util.List;

import net.jcip.annotations.Immutable;

/**
 * The metric alerts of the server.
 */
@Immutable
public final class ListMetricAlertsResult {

    private final List<InternalMetricAlert> alerts;

    /**
     * Constructor.
     *
     * @param alerts the alerts
     */
    public ListMetricAlertsResult(List<InternalMetricAlert> alerts) {
        this.alerts = alerts;
    }

    /**
     * @return the alerts
     */
    public List<InternalMetricAlert> getAlerts() {
        return alerts;
    }

    @Override
    public String toString() {
        return "ListMetricAlertsResult" + alerts;
    }
}
