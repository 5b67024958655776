package com.dortaria.diffusion.statistics.metrics;

import com.dortaria.diffusion.statistics.MeasuredEntityClassMetrics;
import com.dortaria.diffusion.statistics.MeasuredEntityClassMetricsRequest;

import java.util.concurrent.CompletableFuture;

/**
 * Fetches the metrics of a measured entity class.
 */
public interface MetricsServices {

    /**
     * Fetch the metrics of a measured entity class from the server that the
     * request names.
     *
     * @param session the requesting session
     * @param request the request
     * @return the metrics; fails with an
     *         {@link com.dortaria.diffusion.command.ErrorReasonException} if
     *         the server is unknown
     */
    CompletableFuture<MeasuredEntityClassMetrics> fetchMetrics(
        Object session,
        MeasuredEntityClassMetricsRequest request);
}
