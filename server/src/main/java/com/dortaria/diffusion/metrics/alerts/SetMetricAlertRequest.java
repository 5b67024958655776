package com.dortaria.diffusion.metrics.alerts;

import net.jcip.annotations.Immutable;

/**
 * A request to set a metric alert.
 */
@Immutable
public final class SetMetricAlertRequest {

    private final String name;
    private final String specification;

    /**
     * Constructor.
     *
     * @param name the name of the alert
     * @param specification the specification of the alert
     */
    public SetMetricAlertRequest(String name, String specification) {
        this.name = name;
        this.specification = specification;
    }

    /**
     * @return the name of the alert
     */
    public String getName() {
        return name;
    }

    /**
     * @return the specification of the alert
     */
    public String getSpecification() {
        return specification;
    }

    @Override
    public String toString() {
        return "SetMetricAlertRequest[" + name + ", " + specification + "]";
    }
}
