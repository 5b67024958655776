package com.dortaria.diffusion.metrics.alerts;

import com.dortaria.diffusion.client.features.control.Metrics;
import com.dortaria.diffusion.server.security.authorisation.model.AuthenticatedPrincipal;

/**
 * A metric alert, with the principal that set it.
 */
public interface InternalMetricAlert extends Metrics.MetricAlert {

    /**
     * @return the name of the alert
     */
    String getName();

    /**
     * @return the specification of the alert
     */
    String getSpecification();

    /**
     * @return the principal that set the alert, whose permissions its topics
     *         are created with
     */
    AuthenticatedPrincipal getPrincipal();
}
