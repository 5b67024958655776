package com.dortaria.diffusion.statistics;

import net.jcip.annotations.Immutable;

/**
 * A request for the metrics of a measured entity class.
 */
@Immutable
public final class MeasuredEntityClassMetricsRequest {

    private final String measuredEntityClass;
    private final String serverName;

    /**
     * Constructor.
     *
     * @param measuredEntityClass the measured entity class
     * @param serverName the name of the server whose metrics are wanted, or
     *        null for the server that receives the request
     */
    public MeasuredEntityClassMetricsRequest(String measuredEntityClass, String serverName) {
        this.measuredEntityClass = measuredEntityClass;
        this.serverName = serverName;
    }

    /**
     * @return the measured entity class
     */
    public String getMeasuredEntityClass() {
        return measuredEntityClass;
    }

    /**
     * @return the name of the server whose metrics are wanted, or null for
     *         the server that receives the request
     */
    public String getServerName() {
        return serverName;
    }

    @Override
    public String toString() {
        return "MeasuredEntityClassMetricsRequest[" + measuredEntityClass + ", " + serverName + "]";
    }
}
