package com.dortaria.diffusion.metrics.alerts;

import com.dortaria.diffusion.client.types.ErrorReport;

import java.util.List;

import net.jcip.annotations.Immutable;

/**
 * The result of setting a metric alert: the errors in its specification,
 * none if it was set.
 */
@Immutable
public final class SetMetricAlertResult {

    private final List<ErrorReport> errors;

    /**
     * Constructor.
     *
     * @param errors the errors, empty if the alert was set
     */
    public SetMetricAlertResult(List<ErrorReport> errors) {
        this.errors = errors;
    }

    /**
     * @return the errors, empty if the alert was set
     */
    public List<ErrorReport> getErrors() {
        return errors;
    }

    @Override
    public String toString() {
        return "SetMetricAlertResult" + errors;
    }
}
