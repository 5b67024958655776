package com.dortaria.diffusion.statistics;

import net.jcip.annotations.Immutable;

/**
 * A request for the metrics of a measured entity class.
 */
@Immutable
public final class MeasuredEntityClassMetricsRequest {

    private final String measuredEntityClass;

    /**
     * Constructor.
     *
     * @param measuredEntityClass the measured entity class
     */
    public MeasuredEntityClassMetricsRequest(String measuredEntityClass) {
        this.measuredEntityClass = measuredEntityClass;
    }

    /**
     * @return the measured entity class
     */
    public String getMeasuredEntityClass() {
        return measuredEntityClass;
    }
}
